/*
 * Exercises DataUtils against the seeded database and in plain Java: building and sorting a tree
 * from a flat expansion, finding parents over level jumps, saving the file of a multipart request
 * into a folder, and encrypting, merging and cloning maps. rows() gives a fixed list of name and
 * level pairs whose levels jump up and down, and names() prints a tree as names with children in
 * brackets, so a whole shape compares as one string. The upload controller reads its target folder
 * from a static field that the test sets before it posts.
 */
package com.valmeno.utilsspring.utils.common;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;
import matrix.util.StringList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DataUtilsTest {
    /**
     * Static because the controller is made by Spring; the upload test writes it before its first
     * request.
     */
    static Path uploads;
    @Autowired
    TestRestTemplate rest;

    private static List<Map> rows() {
        // Each code such as "A1" splits into name "A" and level "1"; levels stay strings. Each row
        // is a new HashMap so that later puts, such as parent, work.
        return Stream.of("A1", "B2", "C3", "D2", "E1", "F3").map(row -> new HashMap<>(Map.of("name", row.substring(0, 1),
                "level", row.substring(1)))).collect(Collectors.toList());
    }

    private static String names(List<Map> nodes) {
        // Recursive: a node with a children entry prints as its name followed by its children in
        // brackets, e.g. "A(B(C) D)".
        return nodes.stream().map(node -> node.get("name") + (node.containsKey("children")
                ? "(" + names((List<Map>) node.get("children")) + ")" : "")).collect(Collectors.joining(" "));
    }

    @Test
    void makesASortedTreeOfAnExpansionAndReadsItsValueLists() throws Exception {
        Context context = new Context("user");
        // Takes the id of the first library named Standard-Parts; get(0) throws if the seed has
        // none.
        String library = (String) new FindObjectsBuilder(context).setTypePattern("General Library")
                .setObjectWhere("name==Standard-Parts").build().get(0).get("id");
        // Expands from the library over Subclass and Classified Item; the rows carry levels that
        // mapListToTree nests.
        List<Map> rows = new GetRelatedObjectsBuilder(context, library).setFrom(true).setRelPattern("Subclass,Classified Item")
                .addObjectSelects("name,interface").build();

        List<Map> tree = DataUtils.mapListToTree(rows);
        // Sorts every level by name in reverse order, using the getter to reach each node's
        // children. "Bolts" comes before "Bolt-M8" because 's' sorts after '-'.
        DataUtils.sortTreeList(tree, node -> (List<Map>) node.get("children"),
                Comparator.comparing(node -> (String) node.get("name"), Comparator.reverseOrder()));

        assertEquals("Fasteners(Bolts Bolt-M8)", names(tree));
        // Building the tree leaves no parent key on the rows.
        assertTrue(rows.stream().noneMatch(node -> node.containsKey("parent")));
        // After sorting, the second child of Fasteners is Bolt-M8; getValueList reads its
        // interface value as a StringList.
        Map part = ((List<Map>) tree.get(0).get("children")).get(1);
        assertEquals(new StringList(new String[]{"Fasteners", "Finish"}), DataUtils.getValueList(part, "interface"));
        assertTrue(DataUtils.readPage(context, "MailNotification").startsWith("<mailConfig>"));
    }

    @Test
    void findsParentsOverLevelJumps() {
        // Trace: A (1) is a root, B (2) goes under A, C (3) under B, D (2) back under A, E (1) is
        // a root, and F (3), right after E, also ends up a root.
        assertEquals("A(B(C) D) E F", names(DataUtils.mapListToTree(rows())));

        List<Map> list = rows();
        // The predicate accepts every pair, and the setter writes the found parent into the row.
        // The result gives B parent A, C parent B and D parent A; A, E and F get none, F as in the
        // tree above.
        DataUtils.fillParentEntries(list, node -> (String) node.get("level"), node -> (Map) node.get("parent"),
                (node, parent) -> node.put("parent", parent), (node, parent) -> true);
        assertEquals("- A B A - -", list.stream().map(node -> node.get("parent") == null ? "-"
                : (String) ((Map) node.get("parent")).get("name")).collect(Collectors.joining(" ")));
    }

    @RestController
    static class UploadController {
        @PostMapping("/test-10/upload")
        public String upload(HttpServletRequest request) throws Exception {
            return String.valueOf(DataUtils.uploadFile(request, uploads));
        }
    }

    @Test
    void uploadsTheFileOfAMultipartRequestIntoTheFolderAndRefusesANameThatLeavesIt(@TempDir Path temp) throws Exception {
        // A new folder under the temp directory, so a name that climbs out of it would land in
        // temp itself, which the check below looks for.
        uploads = Files.createDirectory(temp.resolve("uploads"));
        TestRestTemplate user = rest.withBasicAuth("user", "enovia");

        // The answer is the saved path as text, and the file holds the sent bytes.
        assertEquals(uploads.resolve("notes.txt").toString(), user.postForObject("/test-10/upload", form("notes.txt"), String.class));
        assertEquals("hello", Files.readString(uploads.resolve("notes.txt")));
        // A name leading out of the folder makes uploadFile throw, answered as 500, and no file is
        // written outside it.
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, user.postForEntity("/test-10/upload", form("../x.txt"), String.class).getStatusCode());
        assertFalse(Files.exists(temp.resolve("x.txt")));
        // a file input left empty, as a browser sends it, is no file
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.parseMediaType("multipart/form-data; boundary=b"));
        // A raw multipart body whose file part has an empty filename. The answer "null" means
        // uploadFile returned null, and notes.txt is left as it was.
        String emptyInput = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n\r\n--b--\r\n";
        assertEquals("null", user.postForObject("/test-10/upload", new HttpEntity<>(emptyInput, headers), String.class));
        assertEquals("hello", Files.readString(uploads.resolve("notes.txt")));
    }

    private static MultiValueMap<String, Object> form(String fileName) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("comment", "a form field");
        // A plain ByteArrayResource has no file name; overriding getFilename makes Spring's form
        // writer send the part as a file with the given name.
        form.add("file", new ByteArrayResource("hello".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        return form;
    }

    @Test
    void cryptsMergesAndClones() throws Exception {
        // Round trip for the empty string and for a text longer than one block, with the same
        // 16-character key.
        for (String text : new String[]{"", "a secret of more than one block"}) {
            assertEquals(text, DataUtils.decryptString("0123456789abcdef", DataUtils.cryptString("0123456789abcdef", text)));
        }
        // Trace: the later map wins for "a" (2); nested maps under "m" merge to x=1, y=2; the
        // lists under "l" merge their first maps to p=1, q=2 and keep the extra "z".
        Map merged = DataUtils.mergeMap(Map.of("a", 1, "m", Map.of("x", 1), "l", List.of(Map.of("p", 1))),
                Map.of("a", 2, "m", Map.of("y", 2), "l", List.of(Map.of("q", 2), "z")));
        assertEquals(List.of(2, Map.of("x", 1, "y", 2)), List.of(merged.get("a"), merged.get("m")));
        // Copied into an ArrayList so it compares with List.of whatever collection type mergeMap
        // returns.
        assertEquals(List.of(Map.of("p", 1, "q", 2), "z"), new ArrayList<>((java.util.Collection) merged.get("l")));

        ((Map) DataUtils.cloneMap(merged).get("m")).put("x", 2);
        assertEquals(Map.of("x", 1, "y", 2), merged.get("m"));
        assertEquals("7", DataUtils.throwIfIdNull(Map.of("id", "7")));
        // A map without id raises NullPointerException.
        assertThrows(NullPointerException.class, () -> DataUtils.throwIfIdNull(Map.of()));
    }
}
