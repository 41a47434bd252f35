package com.valmeno.utilsspring.utils.common;

import com.valmeno.utilsspring.SeedUserRequest;
import com.valmeno.utilsspring.utils.common.core.Filter;
import com.valmeno.utilsspring.utils.services.ContextProducer;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.Context;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Runs the query builders for the seed user: a Filter builds the type pattern and the object and
 * relationship where clauses, FindObjectsBuilder finds companies, and GetRelatedObjectsBuilder
 * expands one of them. The second test checks the strings SelectExpressionBuilder builds and that
 * an expansion without a direction fails.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(SeedUserRequest.class)
class QueryBuildersTest {
    @Autowired
    ContextProducer contextProducer;

    @Test
    void findsAndExpandsSeedObjectsForASeedUser() throws Exception {
        Context context = contextProducer.getContext();
        // objWhereOr joins the two name conditions and relWhereOr the two relationship type
        // conditions.
        Filter filter = new Filter.Builder().typePattern("Company").objWhereEquals("name", "Valmeno").objWhereOr()
                .objWhereEquals("name", "Acme").relWhereEquals("type", "Company Department").relWhereOr().relWhereEquals("type", "Member").build();
        // The select for attribute Title, also used as the key when reading results.
        String title = SelectExpressionBuilder.builder().attr("Title").build();

        List<Map> companies = new FindObjectsBuilder(context).setTypePattern(filter.getTypePattern())
                .setObjectWhere(filter.getObjWhere()).addObjectSelects("name," + title).build();
        // A company without a Title value gets "", as Acme does.
        assertEquals(Map.of("Valmeno", "Valmeno GmbH", "Acme", ""), companies.stream()
                .collect(Collectors.toMap(map -> map.get("name"), map -> map.get(title))));

        String valmeno = (String) companies.stream().filter(map -> "Valmeno".equals(map.get("name"))).findFirst().get().get("id");
        // Recursion to level 2 with a limit of 2 gives exactly the two rows checked below:
        // Engineering at level 1 and admin at level 2.
        List<Map> related = new GetRelatedObjectsBuilder(context, valmeno).setFrom(true).setRelWhere(filter.getRelWhere())
                .addObjectSelects("name").addRelSelects("type").setRecurseToLevel(2).setLimit(2).build();
        assertEquals(List.of("Engineering:1:Company Department", "admin:2:Member"), related.stream()
                .map(map -> map.get("name") + ":" + map.get("level") + ":" + map.get("type")).collect(Collectors.toList()));
    }

    @Test
    void buildsSelectExpressionsAndRefusesAnExpansionWithoutDirection() {
        SelectExpressionBuilder builder = SelectExpressionBuilder.builder().to("Employee").from().attr("Title", "value");
        assertEquals("to[Employee].from.attribute[Title].value", builder.build());
        // build() empties the builder, so a second call gives "".
        assertEquals("", builder.build());
        // toString gives the built string; a relationship where goes after "|" inside the
        // brackets.
        assertEquals("from[Member|type==Member].to.id", SelectExpressionBuilder.builder().from("Member", "type==Member").to().id().toString());

        // Neither setFrom nor setTo is called, so build() throws.
        assertThrows(Exception.class, () -> new GetRelatedObjectsBuilder(new Context("user"), "any").build());
    }
}
