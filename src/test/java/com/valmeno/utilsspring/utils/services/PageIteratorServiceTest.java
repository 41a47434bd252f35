package com.valmeno.utilsspring.utils.services;

import com.valmeno.utilsspring.SeedUserRequest;
import com.valmeno.utilsspring.utils.common.core.CompositeId;
import com.valmeno.utilsspring.utils.common.core.DBObject;
import com.valmeno.utilsspring.utils.common.core.Selector;
import com.valmeno.utilsspring.utils.common.core.StandardSelectors;
import com.valmeno.utilsspring.utils.common.dao.DBObjectDAO;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.StringList;
import standin.EnoviaDatabase;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PageIteratorServiceTest {
    @Autowired
    TestRestTemplate rest;
    @Autowired
    PageIteratorService pageIteratorService;
    @Autowired
    ContextThreadFactory threadFactory;
    @Autowired
    ContextProducer contextProducer;
    @Autowired
    @ObjectDAO("DBObject")
    DBObjectDAO<DBObject> dao;
    @Autowired
    CompositeId compositeId;

    /** What an application's controller does: names its widget's query by a CompositeId and asks the DAO for a page. */
    @RestController
    static class PagedController {
        @Autowired
        @ObjectDAO("DBObject")
        DBObjectDAO<DBObject> dao;
        @Autowired
        CompositeId compositeId;

        @GetMapping("/test-5/paged/companies")
        List<String> companies(@RequestParam String org, @RequestParam(required = false) String widget) throws Exception {
            compositeId.setCompositeId(widget);
            return names(dao.findObjectsPaged("Company", "*", "organization==" + org, StandardSelectors.DEFAULT));
        }

        @GetMapping("/test-5/paged/departments")
        List<String> departments(@RequestParam String company, @RequestParam String widget) throws Exception {
            compositeId.setCompositeId(widget);
            DomainObject object = DomainObject.newInstance(dao.getContext(), company);
            return names(dao.getRelatedObjectsPaged(object, "Company Department", "Department", DBObject.makeSelectsList(),
                    new StringList(), false, (short) 1, "", "", 0));
        }

        private static List<String> names(List<DBObject> objects) {
            return objects.stream().map(o -> o.getBasics().getName()).collect(Collectors.toList());
        }
    }

    private static String mql(String command, String... args) throws Exception {
        return MqlUtil.mqlCommand(ContextUtil.getAnonymousContext(), command, args);
    }

    private List<String> get(String url) {
        return List.of(rest.withBasicAuth("user", "enovia").getForObject(url, String[].class));
    }

    @Test
    void pagesAFindQueryRunOnceInTheBackgroundUntilTheCacheIsCleaned() throws Exception {
        String org = "t5-" + UUID.randomUUID();
        for (String name : List.of("A", "B", "C")) {
            mql("add bus Company $1 - policy Organization organization $2", org + name, org);
        }
        String page = "/test-5/paged/companies?org=" + org + "&widget=" + org + "&pageSize=2&pageKey=";
        int openQueries = EnoviaDatabase.get().openQueries();

        List<String> first = get(page + 0);
        mql("add bus Company $1 - policy Organization organization $2", org + "D", org);
        List<String> second = get(page + 1);
        Set<String> all = new HashSet<>(first);
        all.addAll(second);

        assertEquals(List.of(2, 1), List.of(first.size(), second.size()));
        assertEquals(Set.of(org + "A", org + "B", org + "C"), all);
        assertEquals(List.of(), get(page + 2));
        assertEquals(openQueries, EnoviaDatabase.get().openQueries());
        assertEquals(4, get("/test-5/paged/companies?org=" + org).size());

        pageIteratorService.cleanCache();
        assertEquals(4, get(page.replace("pageSize=2", "pageSize=0") + 0).size());
    }

    @Test
    void pagesTheRelatedObjectsOfAnObject() throws Exception {
        String prefix = "t5-" + UUID.randomUUID();
        String company = mql("add bus Company $1 - policy Organization", prefix);
        for (String name : List.of("X", "Y", "Z")) {
            mql("add bus Department $1 - policy Organization", prefix + name);
            mql("add connection 'Company Department' from $1 to Department $2 -", company, prefix + name);
        }
        String page = "/test-5/paged/departments?company=" + company + "&widget=" + prefix + "&pageSize=2&pageKey=";

        Set<String> all = new HashSet<>(get(page + 0));
        all.addAll(get(page + 1));

        assertEquals(Set.of(prefix + "X", prefix + "Y", prefix + "Z"), all);
    }

    @Test
    void aPageOfAQueryThatFailsInTheBackgroundFails() throws Exception {
        MockHttpServletRequest request = SeedUserRequest.bind("user");
        request.setParameter("pageKey", "0");
        request.setParameter("pageSize", "2");
        compositeId.setCompositeId("t5-" + UUID.randomUUID());
        try {
            DomainObject valmeno = DomainObject.newInstance(dao.getContext(),
                    dao.findObjects("Company", "*", "name==Valmeno", StandardSelectors.DEFAULT).get(0).getId());
            // without an id, no DBObject is made of the departments found
            assertThrows(IllegalStateException.class, () -> dao.getRelatedObjectsPaged(valmeno, "Company Department", "Department",
                    new StringList(new String[]{"type", "name"}), new StringList(), false, (short) 1, "", "", 0));
        } finally {
            SeedUserRequest.reset();
        }
    }

    @Test
    void keepsTheValuesOfASelectApartOnEveryPage() throws Exception {
        MockHttpServletRequest request = SeedUserRequest.bind("user");
        try {
            request.setParameter("pageKey", "0");
            request.setParameter("pageSize", "0");
            compositeId.setCompositeId("t5-" + UUID.randomUUID());
            String staff = "from[Employee].to.name";
            DBObject valmeno = pageIteratorService.findObjectsNextPage("Company", "*", "name==Valmeno",
                    new Selector.Builder().basic(staff).build()).findFirst().get();
            compositeId.setCompositeId("t5-" + UUID.randomUUID());
            String members = "from[Member].to.name";
            StringList selects = DBObject.makeSelectsList();
            selects.add(members);
            DBObject engineering = pageIteratorService.getRelatedObjNextPage(DomainObject.newInstance(contextProducer.getContext(),
                    valmeno.getId()), "Company Department", "*", selects, new StringList(), false, (short) 1, "", "", 0).findFirst().get();

            assertEquals(List.of(Set.of("admin", "user"), Set.of("admin", "user")), List.of(
                    Set.of(((String) valmeno.getInfo(staff)).split("\u0007")), Set.of(((String) engineering.getInfo(members)).split("\u0007"))));
        } finally {
            SeedUserRequest.reset();
        }
    }

    @Test
    void threadsOfTheFactoryWorkWithTheirOwnContextOfTheUser() throws Exception {
        SeedUserRequest.bind("user");
        Context[] seen = new Context[1];
        try {
            Thread thread = threadFactory.newThread(() -> seen[0] = contextProducer.getContext());
            thread.start();
            thread.join();
            assertEquals("user", seen[0].getUser());
            assertNotSame(contextProducer.getContext(), seen[0]);
        } finally {
            SeedUserRequest.reset();
        }
    }
}
