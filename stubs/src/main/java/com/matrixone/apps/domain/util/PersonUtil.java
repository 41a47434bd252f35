/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package com.matrixone.apps.domain.util;

import com.matrixone.apps.domain.DomainObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.Context;
import standin.EnoviaDatabase;
import standin.EnoviaDatabase.Bus;

/** The user of a context is the Person object of type Person whose name is the user name. */
public class PersonUtil {
    public static DomainObject getPersonObject(Context context) throws FrameworkException {
        return DomainObject.newInstance(context, getPersonObjectID(context, context.getUser()));
    }

    public static String getPersonObjectID(Context context, String user) throws FrameworkException {
        return person(user).id;
    }

    private static List<Bus> persons(String user) throws FrameworkException {
        return EnoviaDatabase.get().find("Person", "*", "name==\"" + user + "\"");
    }

    private static Bus person(String user) throws FrameworkException {
        return persons(user).stream().findFirst()
                .orElseThrow(() -> new FrameworkException(String.format("Person '%s' does not exist", user)));
    }

    /** First Name and Last Name of the user's Person object, else the user name. */
    public static String getFullName(Context context, String user) throws FrameworkException {
        Map<String, String> attributes = persons(user).stream().findFirst().map(person -> person.attributes).orElse(Map.of());
        String fullName = (attributes.getOrDefault("First Name", "") + " " + attributes.getOrDefault("Last Name", "")).trim();
        return fullName.isEmpty() ? user : fullName;
    }

    /** The Company whose Employee connection reaches the user's Person object, "" when none. */
    public static String getUserCompanyId(Context context) throws FrameworkException {
        List<String> companies = EnoviaDatabase.get().values(person(context.getUser()), "to[Employee].from.id");
        return companies.isEmpty() ? "" : companies.get(0);
    }

    /** The organization of the role ctx::ROLE.ORG.PROJECT, else the name of the user's company. */
    public static String getActiveOrganization(Context context) throws FrameworkException {
        String[] role = getActiveSecurityContext(context).split("\\.");
        if (role.length == 3) {
            return role[1];
        }
        List<String> companies = EnoviaDatabase.get().values(person(context.getUser()), "to[Employee].from.name");
        return companies.isEmpty() ? "" : companies.get(0);
    }

    public static String getActiveSecurityContext(Context context) {
        String role = context.getRole();
        return role.startsWith("ctx::") ? role.substring("ctx::".length()) : "";
    }

    /** Roles are named role_X, X being the role written without blanks. */
    public static boolean hasAnyAssignment(Context context, String roles) {
        List<String> assigned = EnoviaDatabase.get().roles(context.getUser()).stream()
                .map(role -> "role_" + role.replace(" ", "")).collect(Collectors.toList());
        return Arrays.stream(roles.split(",")).map(String::trim).anyMatch(assigned::contains);
    }
}
