/*
 * Checks that a DatabaseObject subclass reads its basics and attributes, each with a translated
 * display name. The first test reads from the database through a builder. The second builds the
 * object straight from a select map. Organization supplies the title from its Title attribute.
 * OrganizationBuilder loads the SELECT_BASICS values into the instance the builder holds.
 */
package com.valmeno.utilsspring.utils.common.db;

import com.valmeno.utilsspring.utils.common.MQL;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DatabaseObjectTest {

    /** A legacy object as callers write it, with its title from the attribute Title, and its builder. */
    public static class Organization extends DatabaseObject {
        public Organization(String id) {
            super(id);
        }

        Organization(Context context, Map map) throws MatrixException {
            super(context, map);
        }

        @Override
        protected String getTitle() {
            // Gives null when the object has no Title attribute, so basics carry no title for such
            // objects.
            return attributes.containsKey("Title") ? attributes.get("Title").getValue() : null;
        }
    }

    static class OrganizationBuilder extends DatabaseObjectBuilder<Organization> {
        OrganizationBuilder(Context context, String id) {
            super(context, id, Organization.class);
        }

        @Override
        public OrganizationBuilder withBasics() {
            try {
                // Reads the SELECT_BASICS values once and hands the map to setValuesFromMap. Any
                // failure goes into errors instead of breaking the fluent chain, so build() is
                // still reached.
                instance.setValuesFromMap(context, object.getInfo(context, DatabaseObject.SELECT_BASICS));
            } catch (Exception e) {
                errors.add(e);
            }
            return this;
        }
    }

    @Test
    void readsAnObjectWithTranslatedBasicsAndAttributes() throws Exception {
        Context context = new Context("user");
        // The trim removes whitespace around the id that the command prints. The random name keeps
        // each run's Company unique.
        String id = MQL.exec(context, "add bus Company $1 - policy Organization Title $2", "t24-" + UUID.randomUUID(), "T24 GmbH").trim();

        Organization company = new OrganizationBuilder(context, id).withBasics().build();

        Basics basics = company.getBasics();
        // Expected display names are the translations: Company becomes "Company (organization)",
        // state Active under policy Organization becomes "Active organization", and the owner
        // "user" shows the full name "Ulf User".
        assertEquals(List.of(id, "Company (organization)", "Organization", "Active organization", "Ulf User", "T24 GmbH", "Title"),
                List.of(company.getId(), basics.getType().getDisplayName(), basics.getPolicy().getDisplayName(),
                        basics.getCurrent().getDisplayName(), basics.getOwner().getFullname(), basics.getTitle(),
                        company.getAttributes().get("Title").getDisplayName()));
        // The object was just created, so its originated date must lie within two minutes of now.
        assertTrue(Math.abs(System.currentTimeMillis() - basics.getOriginated().getDate()) < 120_000);
    }

    @Test
    void translatesAttributeKeysWithValueAndLeavesOutMissingBasics() throws Exception {
        // Both "attribute[First Name]" and "attribute[Last Name].value" become attributes keyed by
        // the bare name. The empty originated value gives date 0, and the absent owner key leaves
        // the owner null.
        Organization person = new Organization(new Context("user"), Map.of("type", "Person", "originated", "",
                "attribute[First Name]", "Ulf", "attribute[Last Name].value", "User"));

        Attribute lastName = person.getAttributes().get("Last Name");
        assertEquals(List.of("First name", "User", "Last name", 0L), List.of(person.getAttributes().get("First Name").getDisplayName(),
                lastName.getValue(), lastName.getDisplayName(), person.getBasics().getOriginated().getDate()));
        assertNull(person.getBasics().getOwner());
    }
}
