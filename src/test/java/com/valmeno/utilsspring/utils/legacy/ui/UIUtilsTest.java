/*
 * Checks UIUtils' string builders: the add-row XML for a MapList or for one id triple, and a tree
 * link with or without an icon.
 */
package com.valmeno.utilsspring.utils.legacy.ui;

import com.matrixone.apps.domain.util.MapList;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UIUtilsTest {

    @Test
    void writesAddRowXmlAndTreeLinks() {
        MapList rows = new MapList();
        rows.add(Map.of("oid", "1", "rid", "2", "pid", "3"));
        rows.add(Map.of("oid", "4", "rid", "5", "pid", "1"));
        // The map keys oid, rid and pid become the attributes oid, relId and pid, followed by two
        // spaces before the closing "/>".
        String xml = "<mxRoot><action><![CDATA[add]]></action><data status=\"committed\"><item oid=\"1\" relId=\"2\" pid=\"3\"  />";
        assertEquals(xml + "<item oid=\"4\" relId=\"5\" pid=\"1\"  /></data></mxRoot>", UIUtils.generateAddRowXML(rows));
        assertEquals(xml + "</data></mxRoot>", UIUtils.generateAddRowXML("1", "2", "3"));

        String link = "<a href=\"JavaScript:emxTableColumnLinkClick('emxTree.jsp?objectId=1')\">";
        assertEquals(link + "<img src=\"part.gif\"></img>Bolt</a><br/>", UIUtils.getTreeLink("1", "Bolt", "part.gif"));
        // An empty icon leaves out the img element.
        assertEquals(link + "Bolt</a><br/>", UIUtils.getTreeLink("1", "Bolt", ""));
    }
}
