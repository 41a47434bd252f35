package com.valmeno.utilsspring.utils.common;

import java.io.IOException;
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

import matrix.db.Context;
import matrix.util.StringList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataUtilsTest {

    private static List<Map> rows() {
        return Stream.of("A1", "B2", "C3", "D2", "E1", "F3").map(row -> new HashMap<>(Map.of("name", row.substring(0, 1),
                "level", row.substring(1)))).collect(Collectors.toList());
    }

    private static String names(List<Map> nodes) {
        return nodes.stream().map(node -> node.get("name") + (node.containsKey("children")
                ? "(" + names((List<Map>) node.get("children")) + ")" : "")).collect(Collectors.joining(" "));
    }

    @Test
    void makesASortedTreeOfAnExpansionAndReadsItsValueLists() throws Exception {
        Context context = new Context("user");
        String library = (String) new FindObjectsBuilder(context).setTypePattern("General Library")
                .setObjectWhere("name==Standard-Parts").build().get(0).get("id");
        List<Map> rows = new GetRelatedObjectsBuilder(context, library).setFrom(true).setRelPattern("Subclass,Classified Item")
                .addObjectSelects("name,interface").build();

        List<Map> tree = DataUtils.mapListToTree(rows);
        DataUtils.sortTreeList(tree, node -> (List<Map>) node.get("children"),
                Comparator.comparing(node -> (String) node.get("name"), Comparator.reverseOrder()));

        assertEquals("Fasteners(Bolts Bolt-M8)", names(tree));
        assertTrue(rows.stream().noneMatch(node -> node.containsKey("parent")));
        Map part = ((List<Map>) tree.get(0).get("children")).get(1);
        assertEquals(new StringList(new String[]{"Fasteners", "Finish"}), DataUtils.getValueList(part, "interface"));
        assertTrue(DataUtils.readPage(context, "MailNotification").startsWith("<mailConfig>"));
    }

    @Test
    void findsParentsOverLevelJumps() {
        assertEquals("A(B(C) D) E F", names(DataUtils.mapListToTree(rows())));

        List<Map> list = rows();
        DataUtils.fillParentEntries(list, node -> (String) node.get("level"), node -> (Map) node.get("parent"),
                (node, parent) -> node.put("parent", parent), (node, parent) -> true);
        assertEquals("- A B A - -", list.stream().map(node -> node.get("parent") == null ? "-"
                : (String) ((Map) node.get("parent")).get("name")).collect(Collectors.joining(" ")));
    }

    @Test
    void uploadsAFileIntoTheFolderAndRefusesANameThatLeavesIt(@TempDir Path temp) throws Exception {
        Path folder = Files.createDirectory(temp.resolve("uploads"));
        Path saved = DataUtils.uploadFile(multipart("; filename=\"a.txt\"", "hello"), folder);
        assertEquals(folder.resolve("a.txt"), saved);
        assertEquals("hello", Files.readString(saved));

        assertThrows(IOException.class, () -> DataUtils.uploadFile(multipart("; filename=\"../evil.txt\"", "x"), folder));
        assertFalse(Files.exists(temp.resolve("evil.txt")));
        assertNull(DataUtils.uploadFile(multipart("", "a form field"), folder));
    }

    private static MockHttpServletRequest multipart(String fileName, String content) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload");
        request.setContentType("multipart/form-data; boundary=XyZ");
        request.setContent(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"" + fileName
                + "\r\n\r\n" + content + "\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        return request;
    }

    @Test
    void cryptsMergesAndClones() throws Exception {
        for (String text : new String[]{"", "a secret of more than one block"}) {
            assertEquals(text, DataUtils.decryptString("0123456789abcdef", DataUtils.cryptString("0123456789abcdef", text)));
        }
        Map merged = DataUtils.mergeMap(Map.of("a", 1, "m", Map.of("x", 1), "l", List.of(Map.of("p", 1))),
                Map.of("a", 2, "m", Map.of("y", 2), "l", List.of(Map.of("q", 2), "z")));
        assertEquals(List.of(2, Map.of("x", 1, "y", 2)), List.of(merged.get("a"), merged.get("m")));
        assertEquals(List.of(Map.of("p", 1, "q", 2), "z"), new ArrayList<>((java.util.Collection) merged.get("l")));

        ((Map) DataUtils.cloneMap(merged).get("m")).put("x", 2);
        assertEquals(Map.of("x", 1, "y", 2), merged.get("m"));
        assertEquals("7", DataUtils.throwIfIdNull(Map.of("id", "7")));
        assertThrows(NullPointerException.class, () -> DataUtils.throwIfIdNull(Map.of()));
    }
}
