package com.valmeno.utilsspring.utils.common.db;

import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.eMatrixDateFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import matrix.db.Context;
import matrix.util.MatrixException;

public class Basics {

    public static final String TITLE = "title";

    @Setter
    @Getter
    protected Type type;

    @Setter
    @Getter
    protected String name;
    @Setter
    @Getter
    protected String revision;
    @Setter
    @Getter
    protected String description;
    @Setter
    @Getter
    protected Current current;
    @Setter
    @Getter
    protected Policy policy;
    @Setter
    @Getter
    protected EnoviaDate originated;
    @Setter
    @Getter
    protected EnoviaDate modified;
    @Setter
    @Getter
    protected Owner owner;
    @Setter
    @Getter
    protected List<Ownership> ownership;
    @Setter
    @Getter
    protected String project;
    @Setter
    @Getter
    protected String organization;
    @Setter
    @Getter
    protected String title;

    Basics(Context context, Map map) throws MatrixException {
        if (map.containsKey("type")) {
            String typeName = (String) map.get("type");
            String displayName = EnoviaResourceBundle.getTypeI18NString(context, typeName, context.getSession().getLanguage());
            type = new Type(typeName, displayName);
        }
        if (map.containsKey("policy")) {
            String policyName = (String) map.get("policy");
            String displayName = EnoviaResourceBundle.getProperty(context, "Framework", "emxFramework.Policy." + policyName.replace(" ", "_"), context.getSession().getLanguage());
            policy = new Policy(policyName, displayName);
        }
        if (map.containsKey("current")) {
            String policyName = (String) map.get("policy");
            String stateName = (String) map.get("current");
            String displayName = EnoviaResourceBundle.getStateI18NString(context, policyName, stateName,
                    context.getSession().getLanguage());
            current = new Current(stateName, displayName);
        }

        if (map.containsKey("owner")) {
            String ownerName = (String) map.get("owner");
            owner = new Owner();
            owner.setName(ownerName);
            owner.setFullname(PersonUtil.getFullName(context, ownerName));
        }

        if (map.containsKey("originated")) {
            long date = prepareDate((String) map.get("originated"));
            originated = new EnoviaDate();
            originated.setDate(date);
        }

        if (map.containsKey("modified")) {
            long date = prepareDate((String) map.get("modified"));
            modified = new EnoviaDate();
            modified.setDate(date);
        }

        setIfPresent(map, "name", "name");
        setIfPresent(map, "revision", "revision");
        setIfPresent(map, "description", "description");
        setIfPresent(map, "project", "project");
        setIfPresent(map, "organization", "organization");
    }


    public void merge(Basics basics) {
        setType(basics.type);
        setName(basics.name);
        setRevision(basics.revision);
        setDescription(basics.description);
        setCurrent(basics.current);
        setPolicy(basics.policy);
        setOriginated(basics.originated);
        setModified(basics.modified);
        setOwner(basics.owner);
        setOwnership(basics.ownership);
        setProject(basics.project);
        setOrganization(basics.organization);
        setTitle(basics.title);
    }

    public static long prepareDate(String enoviaDate) {
        long date;
        if ("".equals(enoviaDate.trim())) {
            date = 0;
        } else {
            date = eMatrixDateFormat.getJavaDate(enoviaDate).getTime();
        }
        return date;
    }

    private void setIfPresent(Map map, String key, String fieldName) {
        try {
            if (map.containsKey(key)) {
                Basics.class.getDeclaredField(fieldName).set(this, map.get(key));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static Basics fromMap(Map<String, Object> basicMap) {
        Basics result = new Basics();
        Map<String, Object> fieldValues = new HashMap<>();

        fieldValues.put("type", new Type(getRemovedValue(basicMap, "type"), null));

        fieldValues.put("name", getRemovedValue(basicMap,"name"));
        fieldValues.put("revision", getRemovedValue(basicMap,"revision"));
        fieldValues.put("description", getRemovedValue(basicMap,"description"));

        fieldValues.put("current", Current.extractFromBasicsMap(basicMap));

        fieldValues.put("policy", new Policy(getRemovedValue(basicMap,"policy"), null));

        String originatedValue = getRemovedValue(basicMap,"originated");
        String modifiedValue = getRemovedValue(basicMap,"modified");
        EnoviaDate originatedObj = originatedValue!=null? new EnoviaDate(prepareDate(originatedValue)):null;
        EnoviaDate modifiedObj = modifiedValue!=null? new EnoviaDate(prepareDate(modifiedValue)):null;

        fieldValues.put("originated", originatedObj);
        fieldValues.put("modified", modifiedObj);

        fieldValues.put("owner", new Owner(getRemovedValue(basicMap, "owner")));
        fieldValues.put("project", getRemovedValue(basicMap, "project"));
        fieldValues.put("organization", getRemovedValue(basicMap, "organization"));
        fieldValues.put(Constants.SELECT_ATTRIBUTE_TITLE, getRemovedValue(basicMap, Constants.SELECT_ATTRIBUTE_TITLE));

        Map<String, String> ownershipMap = getRemovedOwnershipMap(basicMap);
        List<Ownership> ownerships = Ownership.getListFromMap(ownershipMap);
        fieldValues.put("ownership", ownerships);



        // Non-null values are written into the fields of the same name via reflection
        fieldValues.entrySet().forEach(entry -> {
            if (entry.getValue()!=null) {
                String fieldName = entry.getKey();
                if (Constants.SELECT_ATTRIBUTE_TITLE.equals(fieldName)) fieldName = TITLE;

                Object fieldValue = entry.getValue();
                try {
                    Basics.class.getDeclaredField(fieldName).set(result, fieldValue);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }
        });
        return result;
    }

    public Object getBasicField(String key) {
        try {
            return Basics.class.getDeclaredField(Constants.SELECT_ATTRIBUTE_TITLE.equals(key) ? TITLE : key).get(this);
        } catch (Exception e) {
            return null;
        }
    }

    public String getBasicFieldName(String key) {
        if ("current".equals(key)) return current.getName();
        if("policy".equals(key)) return policy.getName();
        if("type".equals(key)) return type.getName();

        if ("originated".equals(key)) return String.valueOf(originated.getDate());
        if ("modified".equals(key)) return String.valueOf(modified.getDate());

        if ("owner".equals(key)) return owner.getName();
        if ("ownership".equals(key)) return ownership.stream().map(own -> own.getName()).collect(Collectors.joining("\u0007"));

        return (String) getBasicField(key);
    }

    private static String getRemovedValue(Map<String, Object> givenMap, String key) {
        return (String) givenMap.remove(key);
    }

    private static Map<String, String> getRemovedOwnershipMap(Map<String, Object> basicMap) {

        Map<String, String> result = new HashMap<>();
        List<String> keys = basicMap.keySet().stream().filter(key -> key.startsWith("ownership")).collect(Collectors.toList());

        keys.forEach(key -> {
            String value = (String) basicMap.remove(key);
            result.put(key, value);
        });
        return result;
    }

    public Basics() {}
}
