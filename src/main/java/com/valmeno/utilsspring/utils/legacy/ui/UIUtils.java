/*
 * Static helpers that build the maps and markup strings a table or form UI consumes. Two put a
 * pair of choice lists, or a selected value with its display text, into a map under fixed keys.
 * Two build the same add-row XML envelope, one with an item per map entry and one for a single
 * object. The last builds an HTML link that calls a JavaScript tree handler, with an optional
 * icon.
 */
package com.valmeno.utilsspring.utils.legacy.ui;

import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.framework.ui.UIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import matrix.util.StringList;

public class UIUtils {

    /**
     * The two lists are stored as given, with no check that their sizes match.
     */
    public static Map packRangeProgramResult(StringList asValues, StringList asDisplayValues) {

        Map mapPackage = new HashMap();
        mapPackage.put("field_choices", asValues);
        mapPackage.put("field_display_choices", asDisplayValues);

        return mapPackage;
    }

    public static Map packReloadProgramResult(String sValue, String sDisplayValue) {

        Map mapPackage = new HashMap();
        mapPackage.put("SelectedValues", sValue);
        mapPackage.put("SelectedDisplayValue", sDisplayValue);

        return mapPackage;
    }

    /**
     * Each map must hold the object id, parent id and relationship id as Strings under "oid",
     * "pid" and "rid". A missing key makes that attribute read the literal text null. An empty
     * list yields a data element with no items.
     */
    public static String generateAddRowXML(MapList mlObjects) {
        StringBuilder sb = new StringBuilder();
        sb.append("<mxRoot>");
        sb.append("<action><![CDATA[add]]></action>");
        sb.append("<data status=\"committed\">");
        Iterator itr = mlObjects.iterator();
        Map mObject;
        String sObjectId;
        String sParentId;
        String sRelId;
        while(itr.hasNext()) {
            mObject = (Map) itr.next();
            sObjectId = (String) mObject.get("oid");
            sParentId = (String) mObject.get("pid");
            sRelId = (String) mObject.get("rid");
            sb.append("<item oid=\"").append(sObjectId).append("\"")
                    .append(" relId=\"").append(sRelId).append("\"")
                    .append(" pid=\"").append(sParentId).append("\"")
                    .append("  />");
        }

        sb.append("</data>");
        sb.append("</mxRoot>");
        return sb.toString();
    }

    public static String generateAddRowXML(String objectId, String relationshipId, String parentId) {
        StringBuilder sb = new StringBuilder();

        sb.append("<mxRoot>");
        sb.append("<action><![CDATA[add]]></action>");
        sb.append("<data status=\"committed\">");
        sb.append("<item oid=\"").append(objectId).append("\"")
                .append(" relId=\"").append(relationshipId).append("\"")
                .append(" pid=\"").append(parentId).append("\"")
                .append("  />");
        sb.append("</data>");
        sb.append("</mxRoot>");
        return sb.toString();
    }

    /**
     * The id is placed inside a quoted JavaScript call in the href, and the display value follows
     * the optional image. For example, id 1.2 and text Foo give a link to emxTree.jsp?objectId=1.2
     * showing Foo, followed by a br tag.
     */
    public static String getTreeLink(String id, String displayValue, String typeImage) {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("<a href=\"JavaScript:emxTableColumnLinkClick('emxTree.jsp?objectId=").append(id).append("')\">");

        // The image tag is emitted only when the path is neither null nor empty.
        if(UIUtil.isNotNullAndNotEmpty(typeImage)) {
            sBuilder.append("<img src=\"").append(typeImage).append("\"></img>");
        }
        sBuilder.append(displayValue).append("</a><br/>");

        return sBuilder.toString();
    }
}
