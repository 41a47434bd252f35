/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package com.matrixone.apps.domain;

import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;

import java.util.Map;
import java.util.Objects;

import matrix.db.Context;
import standin.EnoviaDatabase;
import standin.EnoviaDatabase.Bus;
import standin.EnoviaDatabase.Ownership;

/** Ownership entries of objects: organization and project, inherited from an object, or from a connection. */
public class DomainAccess {
    /** Ownership of the person with that id: the project NAME_PRJ. */
    public static void createObjectOwnership(Context context, String objectId, String personId, String access,
            String comment) throws FrameworkException {
        createObjectOwnership(context, objectId, null, EnoviaDatabase.get().object(personId).name + "_PRJ", access, comment);
    }

    public static void createObjectOwnership(Context context, String objectId, String organization, String project,
            String access, String comment) throws FrameworkException {
        Ownership ownership = ownership(comment, access);
        ownership.organization = Objects.toString(organization, "");
        ownership.project = Objects.toString(project, "");
        EnoviaDatabase.get().addOwnership(objectId, ownership);
    }

    public static void inheritObjectOwnership(Context context, String objectId, String fromId, String access,
            String comment) throws FrameworkException {
        Ownership ownership = ownership(comment, access);
        ownership.businessobject = EnoviaDatabase.get().object(fromId).id;
        EnoviaDatabase.get().addOwnership(objectId, ownership);
    }

    public static void createRelObjectOwnership(Context context, String objectId, String relId, String comment,
            boolean updateAccess) throws FrameworkException {
        Ownership ownership = ownership(comment, null);
        ownership.relationship = EnoviaDatabase.get().connection(relId).id;
        EnoviaDatabase.get().addOwnership(objectId, ownership);
    }

    private static Ownership ownership(String comment, String access) {
        Ownership ownership = new Ownership();
        ownership.comment = Objects.toString(comment, "");
        ownership.access = Objects.toString(access, "all");
        return ownership;
    }

    public static void deleteObjectOwnership(Context context, String objectId, String organization, String project,
            String comment) throws FrameworkException {
        EnoviaDatabase.get().removeOwnership(objectId, o -> o.organization.equals(Objects.toString(organization, ""))
                && o.project.equals(Objects.toString(project, "")) && o.comment.equals(Objects.toString(comment, "")));
    }

    public static void deleteObjectOwnership(Context context, String objectId, String fromId, String comment)
            throws FrameworkException {
        EnoviaDatabase.get().removeOwnership(objectId, o -> o.businessobject.equals(fromId)
                && o.comment.equals(Objects.toString(comment, "")));
    }

    public static void deleteObjectOwnership(Context context, String objectId, String fromId, String comment,
            boolean updateAccess) throws FrameworkException {
        deleteObjectOwnership(context, objectId, fromId, comment);
    }

    public static void deleteRelObjectOwnership(Context context, String objectId, String relId, String comment,
            boolean updateAccess) throws FrameworkException {
        EnoviaDatabase.get().removeOwnership(objectId, o -> o.relationship.equals(relId)
                && o.comment.equals(Objects.toString(comment, "")));
    }

    /** A map with the username of the owner, and of each person whose project NAME_PRJ owns the object. */
    public static MapList getAccessSummaryList(Context context, String objectId) throws FrameworkException {
        Bus bus = EnoviaDatabase.get().object(objectId);
        MapList summary = new MapList();
        summary.add(Map.of("username", bus.owner));
        for (Ownership ownership : bus.ownerships) {
            if (ownership.project.endsWith("_PRJ")) {
                summary.add(Map.of("username", ownership.project.substring(0, ownership.project.length() - 4)));
            }
        }
        return summary;
    }
}
