/*
 * Describes one ownership entry of an object, read from flat select keys of the form
 * `prefix].select`. `getListFromMap` groups those keys by their prefix and builds one `Ownership`
 * per group through `fromMap`. `check` enforces that exactly one source is set:
 * organization/project, business object, or relationship. `getName` renders the entry as a
 * pipe-separated key. Derived getters are hidden from JSON.
 */
package com.valmeno.utilsspring.utils.common.db;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

public class Ownership {

    public static final String SELECT_COMMENT = "comment";
    public static final String SELECT_PROJECT = "project";
    public static final String SELECT_ORGANIZATION = "organization";
    public static final String SELECT_BUSINESSOBJECT = "businessobject";
    public static final String SELECT_ACCESS = "access";
    public static final String SELECT_RELATIONSHIP = "relationship";

    @Getter
    @Setter
    String organization;
    @Getter
    @Setter
    String project;
    @Getter
    @Setter
    String businessobject;
    @Getter
    @Setter
    String relationship;
    @Getter
    @Setter
    String comment;
    @Getter
    @Setter
    List<String> access;

    /**
     * Missing parts become "-". For example, organization "O" with no project or comment gives
     * "O|-|-", and business object "B" alone gives "B|-". An empty organization or project string
     * still selects the three-part form.
     */
    @JsonIgnore
    public String getName() {
        String commentPart = comment == null ? "-" : comment;
        if (organization == null && project == null) {
            String businessobjPart = businessobject == null ? "-" : businessobject;
            return String.join("|", businessobjPart, commentPart);
        } else {
            String organizationPart = organization == null ? "-" : organization;
            String projectPart = project == null ? "-" : project;
            return String.join("|", organizationPart, projectPart, commentPart);
        }
    }

    public static List<Ownership> getListFromMap(Map<String, String> map) {
        // A null or empty map gives an empty, mutable list.
        if(map == null || map.size() == 0) return new ArrayList<>();
        // Only keys containing "]." are kept. `Collectors.toMap` throws `NullPointerException` if
        // any kept value is null.
        Map<String, String> filteredMap = map
                .entrySet()
                .stream()
                .filter(entry -> entry.getKey().contains("]."))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // group the selects by the ownership entry they belong to
        Map<String, Map<String, String>> groupedMap = filteredMap
                .entrySet()
                .stream()
                .collect(Collectors.groupingBy(entry -> entry.getKey().split("]\\.")[0], Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
        // The order of the list follows the grouping map, not the input order.
        List<Ownership> resultList = new ArrayList<>();
        groupedMap.forEach((key, data) -> {
            resultList.add(fromMap(data));
        });
        return resultList;
    }

    /**
     * Each key is cut to the text after its last "]." separator. For example, "x[1].project"
     * becomes "project", and a key with no separator is kept whole. Two keys that reduce to the
     * same select throw `IllegalStateException`.
     */
    public static Ownership fromMap(Map<String,String> data) {
        Map<String, String> selectToValue = data
                .entrySet()
                .stream()
                .collect(Collectors.toMap(entry -> {
                    String[] splitKey = entry.getKey().split("]\\.");
                    return splitKey[splitKey.length - 1];
                }, Map.Entry::getValue));
        Ownership ownership = new Ownership();
        ownership.setComment(selectToValue.get(SELECT_COMMENT));
        ownership.setProject(selectToValue.get(SELECT_PROJECT));
        ownership.setOrganization(selectToValue.get(SELECT_ORGANIZATION));
        ownership.setBusinessobject(selectToValue.get(SELECT_BUSINESSOBJECT));
        ownership.setRelationship(selectToValue.get(SELECT_RELATIONSHIP));
        String accessString = selectToValue.get(SELECT_ACCESS);
        if (accessString != null) {
            // Split on commas with no trimming. For example, "read, modify" gives "read" and "
            // modify".
            String[] accessArray = selectToValue.get(SELECT_ACCESS).split(",");
            List<String> accessList = Arrays.stream(accessArray).collect(Collectors.toList());
            ownership.setAccess(accessList);
        }
        return ownership;
    }

    @JsonIgnore
    public boolean isMultipleOwn() {
        String organization = getOrganization();
        String project = getProject();
        return (organization != null && !organization.isEmpty())
                || (project != null && !project.isEmpty());
    }

    @JsonIgnore
    public boolean isInheritedFromObj() {
        String businessObj = getBusinessobject();
        return businessObj != null && !businessObj.isEmpty();
    }

    @JsonIgnore
    public boolean isInheritedFromRel() {
        String relObj = getRelationship();
        return relObj != null && !relObj.isEmpty();
    }

    /**
     * Throws when none of the three sources is set, or when more than one is. For example, a
     * project together with a business object gives a count of 2 and fails.
     */
    public void check() {
        boolean multipleOwn = isMultipleOwn();
        boolean inheritObj = isInheritedFromObj();
        boolean inheritRel = isInheritedFromRel();
        int count = 0;
        if(multipleOwn) count++;
        if(inheritObj) count ++;
        if(inheritRel) count++;
        if(count != 1)
            throw new IllegalArgumentException("Ownership must have only one not null value out of the following: project(organization), businessobject, relationship.");
    }

    @JsonIgnore
    public String getCommentOrDefault(String defaultComment) {
        return comment != null && !comment.isEmpty() ? comment : defaultComment;
    }

    /**
     * Private, so instances come only from `fromMap`.
     */
    private Ownership() {
    }
}
