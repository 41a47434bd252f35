/*
 * Checks DbObjectTranslator's ways of turning names into display names: states in place per
 * policy, basics in place, common names into a map, and custom keys resolved by their suite.
 */
package com.valmeno.utilsspring.utils.services;

import com.valmeno.utilsspring.SeedUserRequest;
import com.valmeno.utilsspring.utils.common.db.Basics;
import com.valmeno.utilsspring.utils.common.db.Current;
import com.valmeno.utilsspring.utils.common.db.Type;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(SeedUserRequest.class)
class DbObjectTranslatorTest {
    @Autowired
    DbObjectTranslator translator;

    @Test
    void translatesStatesFallingBackToTheirNames() {
        // The second constructor argument is left null, and the translator only fills in the
        // display name.
        Current active = new Current("Active", null);
        Current inactive = new Current("Inactive", null);

        // Updates the given Current objects in place. "Inactive" has no translation for policy
        // Organization, so its display name falls back to the state name.
        translator.translateStates("Organization", List.of(active, inactive));

        assertEquals(List.of("Active organization", "Inactive"), List.of(active.getDisplayName(), inactive.getDisplayName()));
    }

    @Test
    void translatesTheBasicsThatAreSet() {
        // Only the type is set, so translateBasics must skip the unset parts without failing.
        Basics basics = new Basics();
        basics.setType(new Type("Company"));

        translator.translateBasics(basics);

        assertEquals("Company (organization)", basics.getType().getDisplayName());
    }

    @Test
    void translatesCommonNames() {
        // The result maps each given key to its display name.
        assertEquals(Map.of("owner", "Owner", "name", "Name"), translator.translateCommonNames(List.of("owner", "name")));
    }

    @Test
    void translatesCustomNamesFromTheSuiteBeforeTheFirstDot() {
        // The suite is the text before the first dot, here "emxFramework". A key it translates
        // gives the translation, while an unknown key or one with no dot comes back unchanged.
        assertEquals("Company (organization)", translator.translateCustomName("emxFramework.Type.Company"));
        assertEquals("emxFramework.Type.Nothing", translator.translateCustomName("emxFramework.Type.Nothing"));
        assertEquals("noSuite", translator.translateCustomName("noSuite"));
    }
}
