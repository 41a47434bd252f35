package com.valmeno.utilsspring.utils.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.framework.ui.UIUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import matrix.db.AttributeType;
import matrix.db.AttributeTypeList;
import matrix.db.BusinessInterface;
import matrix.db.BusinessInterfaceList;
import matrix.db.Context;
import matrix.db.Page;
import matrix.util.List;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Utility class for manipulation with Data
 */
public class DataUtils {
    public static final String BELL_SIGN = "\\u0007";

    /**
     * Get connection id if exist from one object to another by relationship name
     *
     * @param context          user context.
     * @param fromObjectId     first obj id.
     * @param relationshipName relationship between objects.
     * @param toObjectId       second obj id.
     * @return connection id.
     * @throws FrameworkException
     */
    public static Set<String> getConnectionId(Context context, String fromObjectId, String relationshipName, String toObjectId) throws FrameworkException {
        DomainObject fromObject = DomainObject.newInstance(context, fromObjectId);
        DomainObject toObject = DomainObject.newInstance(context, toObjectId);
        return getConnectionId(context, fromObject, relationshipName, toObject);
    }

    /**
     * Get connection id if exist from one object to another by relationship name
     *
     * @param context          user context.
     * @param fromObject       DomainObject.
     * @param relationshipName relationship between objects.
     * @param toObject         DomainObject.
     * @return connection id.
     * @throws FrameworkException
     */
    public static Set<String> getConnectionId(Context context, DomainObject fromObject, String relationshipName, DomainObject toObject) throws FrameworkException {
        Set<String> returnList = new HashSet<>();
        StringList fromConnections = fromObject.getInfoList(context, SelectExpressionBuilder.builder().from(relationshipName).id().build());
        StringList toConnections = toObject.getInfoList(context, SelectExpressionBuilder.builder().to(relationshipName).id().build());
        for (String relId: fromConnections) {
            if (toConnections.contains(relId)) {
                returnList.add(relId);
            }
        }
        return returnList;
    }

    /**
     * Get connection id if exist from one object to another/others by relationship name
     *
     * @param context          user context.
     * @param object           object id.
     * @param relationshipName relationship between objects.
     * @param otherSide        array of other objects id.
     * @param from             true if the first object is the from object
     * @return connection id.
     * @throws FrameworkException
     */
    public static Set<String> getConnectionId(Context context, String object, String relationshipName, String[] otherSide, boolean from) throws FrameworkException {
        DomainObject oneSideObject = DomainObject.newInstance(context, object);
        String selection = from ? SelectExpressionBuilder.builder().from(relationshipName).id().build()
                : SelectExpressionBuilder.builder().to(relationshipName).id().build();
        StringList oneSideConnections = oneSideObject.getInfoList(context, selection);
        Set<String> returnList = new HashSet<>(oneSideConnections);
        Set<String> otherSideConnections = new HashSet<>();
        selection = from ? SelectExpressionBuilder.builder().to(relationshipName).id().build()
                : SelectExpressionBuilder.builder().from(relationshipName).id().build();
        for (String id : otherSide) {
            DomainObject otherSideObject = DomainObject.newInstance(context, id);
            otherSideConnections.addAll(otherSideObject.getInfoList(context, selection));
        }
        returnList.retainAll(otherSideConnections);
        return returnList;
    }

    /**
     *
     * @param context user context.
     * @param objectId Object id to connect.
     * @param relationshipName name of connection.
     * @param connectionId id of connection to which objectId will connect.
     * @throws Exception
     */
    public static void connectToConnection(Context context, String objectId, String relationshipName, String connectionId) throws Exception {
        MQL.exec(context, "add connection $1 from $2 torel $3", relationshipName, objectId, connectionId);
    }

    /**
     * Add interface to connection as super user.
     * @param context user context.
     * @param connectionId id of connection.
     * @param interfaceName name of interface to add.
     * @throws Exception
     */
    public static void addInterfaceToConnection(Context context, String connectionId, String interfaceName) throws Exception {
        ContextUtil.pushContext(context, null, null, null);
        try {
            MQL.exec(context, "mod connection $1 add interface $2", connectionId, interfaceName);
        } finally {
            ContextUtil.popContext(context);
        }
    }

    /**
     * Remove interface from connection as super user.
     * @param context user context.
     * @param connectionId id of connection.
     * @param interfaceName name of interface to remove.
     * @throws Exception
     */
    public static void removeInterfaceFromConnection(Context context, String connectionId, String interfaceName) throws Exception {
        ContextUtil.pushContext(context, null, null, null);
        try {
            MQL.exec(context, "mod connection $1 remove interface $2", connectionId, interfaceName);
        } finally {
            ContextUtil.popContext(context);
        }
    }

    /**
     * Copy interfaces from one object to another. There is also copying attribute values corresponding to
     * these interfaces.
     * @param context context of user.
     * @param source object from which we copy interfaces.
     * @param target object to which we copy interfaces.
     * @throws Exception
     */
    private void copyInterfaces(Context context, DomainObject source, DomainObject target) throws Exception {
        BusinessInterfaceList lInterfaces = source.getBusinessInterfaces(context);
        String sTarget = target.getInfo(context, "id");
        StringList slAttributeNames = new StringList();
        for (Object oInterface : lInterfaces) {
            BusinessInterface businessInterface = (BusinessInterface) oInterface;
            AttributeTypeList atl = businessInterface.getAttributeTypes(context);
            for (Object oAttr : atl) {
                AttributeType attributeType = (AttributeType) oAttr;
                if (!slAttributeNames.contains(attributeType.getName())) {
                    slAttributeNames.add(attributeType.getName());
                }
            }
            MQL.exec(context, "mod bus $1 add interface $2", sTarget, businessInterface.getName());
        }
        StringList slAttributeSelects = new StringList();
        for (String sAttributeName : slAttributeNames.toList()) {
            slAttributeSelects.add(SelectExpressionBuilder.builder().attr(sAttributeName).build());
        }
        Map mAttrs = source.getInfo(context, slAttributeSelects);
        Map mNewAttrs = new HashMap();
        for (String sAttributeName : slAttributeNames.toList()) {
            String value = (String) mAttrs.get(SelectExpressionBuilder.builder().attr(sAttributeName).build());
            if (UIUtil.isNotNullAndNotEmpty(value)) {
                mNewAttrs.put(sAttributeName, value);
            }
        }
        if (mNewAttrs.size() > 0) {
            target.setAttributeValues(context, mNewAttrs);
        }
    }

    /**
     * Auxiliary method. The key in the map can have both a single value and several values.
     * Obtaining values by key in the form of a StringList.
     * @param map map in which we receive data.
     * @param key key phrase.
     * @return StringList values.
     */
    public static StringList getValueList(Map map, String key) {
        StringList sl = new StringList();
        Object object = map.get(key);
        if (object instanceof String) {
            String str = (String) object;
            String[] sa = str.split(BELL_SIGN);
            for (int i = 0; i < sa.length; i++) {
                String s = sa[i];
                if (UIUtil.isNotNullAndNotEmpty(s)) {
                    sl.add(s);
                }
            }
        } else if (object instanceof StringList) {
            sl.addAll((List) (StringList) object);
        }
        return sl;
    }

    /**
     * Get code of page file
     * @param context context of user
     * @param pageName name page
     * @return String code of page
     * @throws MatrixException
     */
    public static String readPage(Context context, String pageName) throws MatrixException {
        Page page = new Page(pageName);
        page.open(context);
        String content = page.getContents(context);
        page.close(context);
        return content;
    }

    public static java.util.List<Map> mapListToTree(java.util.List<Map> flatList) {
        return flatListToTree(flatList,
                map -> (String) map.get("level"),
                map -> (java.util.List<Map>) map.get("children"),
                (map, children) -> map.put("children", children),
                map -> (Map) map.get("parent"),
                (map, parent) -> map.put("parent", parent),
                map -> (Map) map.remove("parent"));
    }

    public static <T> java.util.List<T> flatListToTree(java.util.List<T> flatList,
                                             Function<T, String> getLevel,
                                             Function<T, java.util.List<T>> getChildren,
                                             BiFunction<T, java.util.List<T>, Object> putChildren,
                                             Function<T, T> getParent,
                                             BiFunction<T, T, Object> putParent,
                                             Function<T, T> removeParent) {
        java.util.List<T> tree = new ArrayList<>();
        T parent = null;
        int i = 0;
        while (i < flatList.size()) {
            T currObject = flatList.get(i);
            if (parent == null) {
                parent = currObject;
                tree.add(parent);
                i++;
                continue;
            }
            int level = Integer.parseInt(getLevel.apply(currObject));
            int parentLevel = Integer.parseInt(getLevel.apply(parent));
            if (level == parentLevel + 1) {
                java.util.List<T> children = getChildren.apply(parent);
                if (children == null) {
                    children = new ArrayList<>();
                    putChildren.apply(parent, children);
                }
                children.add(currObject);
                putParent.apply(currObject, parent);
                parent = currObject;
                i++;
            }
            else {
                parent = getParent(parent, currObject, getLevel, getParent, 1);
            }
        }
        flatList.stream().map(removeParent).collect(Collectors.toList());
        return tree;
    }

    public static <T> java.util.List<T> fillParentEntries(java.util.List<T> list,
                                                Function<T, String> getLevel,
                                                Function<T, T> getParent,
                                                BiFunction<T, T, Object> putParent,
                                                BiPredicate<T, T> parentCheck) {
        T currParent = null;
        java.util.List<T> detachedElements = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            T currObject = list.get(i);
            if (currParent == null) {
                currParent = currObject;
            }
            else {
                int objLevel = Integer.parseInt(getLevel.apply(currObject));
                int parentLevel = Integer.parseInt(getLevel.apply(currParent));
                if (objLevel == parentLevel + 1) {
                    if (parentCheck.test(currObject, currParent)) {
                        putParent.apply(currObject, currParent);
                    }
                    currParent = currObject;
                }
                else {
                    T objParent = getParent(currParent, currObject, getLevel, getParent, 0);
                    if (objParent != null && parentCheck.test(currObject, objParent)) {
                        putParent.apply(currObject, objParent);
                    }
                    if (objParent == null && objLevel != 1) {
                        detachedElements.add(currObject);
                        putParent.apply(currObject, currParent);
                    }
                    currParent = currObject;
                }
            }
        }
        detachedElements.forEach(element -> putParent.apply(element, null));
        return list;
    }

    private static <T> T getParent(T currParent,
                                   T currObject,
                                   Function<T, String> getLevel,
                                   Function<T, T> getParent,
                                   int rootLevel) {
        int level = Integer.parseInt(getLevel.apply(currObject));
        if (level == rootLevel) { return null; }
        T parent = getParent.apply(currParent);
        while (parent != null) {
            int parentLevel = Integer.parseInt(getLevel.apply(parent));
            if (level == parentLevel + 1) {
                return parent;
            }
            parent = getParent.apply(parent);
        }
        return parent;
    }

    public static <T> void sortTreeList(java.util.List<T> treeList,
                                        Function<T, java.util.List<T>> getChildren,
                                        Comparator<T> childrenComparator) {
        treeList.sort(childrenComparator);
        treeList.stream().forEach(node -> {
            java.util.List<T> children = getChildren.apply(node);
            if (children != null) {
                sortTreeList(children, getChildren, childrenComparator);
            }
        });
    }

    public static String cryptString(String keyValue, String strToCode) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        Key key = new SecretKeySpec(keyValue.getBytes(StandardCharsets.UTF_8), "AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        InputStream inputStream = new ByteArrayInputStream(strToCode.getBytes());
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        crypt(inputStream, outputStream, cipher);
        return Base64.getEncoder().encodeToString(outputStream.toByteArray());
    }

    public static String decryptString(String keyValue, String strToCode) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        Key key = new SecretKeySpec(keyValue.getBytes(StandardCharsets.UTF_8), "AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        InputStream inputStream = new ByteArrayInputStream(Base64.getDecoder().decode(strToCode));
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        crypt(inputStream, outputStream, cipher);
        return new String(outputStream.toByteArray());
    }

    public static void crypt(InputStream in, OutputStream out, Cipher cipher) throws IOException, GeneralSecurityException {
        int blockSize = cipher.getBlockSize();
        int outputSize = cipher.getOutputSize(blockSize);
        byte[] inBytes = new byte[blockSize];
        byte[] outBytes = new byte[outputSize];

        int inLength = 0;
        boolean more = true;
        while (more) {
            inLength = in.read(inBytes);
            if (inLength == blockSize) {
                int outLength = cipher.update(inBytes, 0, blockSize, outBytes);
                out.write(outBytes, 0, outLength);
            } else more = false;
        }
        if (inLength > 0) outBytes = cipher.doFinal(inBytes, 0, inLength);
        else outBytes = cipher.doFinal();
        out.write(outBytes);
    }

    /**
     * Upload file to file system. Last uploaded file will be available at path in variable "filePath".
     * @param request
     * @param folderToSaveIn directory in which files will be saved.
     * @return path of the last saved file, or null if no file was uploaded.
     * @throws IOException
     * @throws FileUploadException
     */
    public static Path uploadFile(HttpServletRequest request, Path folderToSaveIn) throws IOException, FileUploadException {
        ServletFileUpload upload = new ServletFileUpload();
        FileItemIterator iter = upload.getItemIterator(request);
        Path filePath = null;
        String fileName = null;
        while (iter.hasNext()) {
            FileItemStream item = iter.next();

            if (!item.isFormField() && !item.getName().isEmpty()) {
                try (InputStream inputStream = item.openStream()) {
                    fileName = item.getName();
                    filePath = folderToSaveIn.resolve(fileName);
                    // the file must stay inside the target folder
                    if (!filePath.normalize().startsWith(folderToSaveIn.normalize())) {
                        throw new IOException("Invalid file name");
                    }
                    Files.deleteIfExists(filePath);
                    Files.copy(inputStream, filePath);
                } catch (IOException e) {
                    throw e;
                }
            }
        }
        return filePath;
    }

    public static String getSelectAttribute(String attribute) {
        return String.format("attribute[%s]", attribute);
    }

    public static String throwIfIdNull(Map data) {
        String id = (String) data.get("id");
        if (id == null) {
            throw new NullPointerException("Data is invalid");
        }
        return id;
    }

    public static Map cloneMap(Map original) {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.convertValue(original, Map.class);
    }

    public static java.util.Locale extractLanguageLocale(java.util.Locale locale) {
        return java.util.Locale.forLanguageTag(locale.getLanguage());
    }

    public static Collection mergeList(java.util.List our, java.util.List given) {
        Map ourByIndex = IntStream.range(0, our.size()).boxed()
                .collect(Collectors.toMap(Function.identity(), our::get));
        Map givenByIndex = IntStream.range(0, given.size()).boxed()
                .collect(Collectors.toMap(Function.identity(), given::get));

        return mergeMap(ourByIndex, givenByIndex).values();
    }

    public static Map mergeMap(Map<String, Object> our, Map<String, Object> given) {
        return Stream.concat(our.entrySet().stream(), given.entrySet().stream())
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue, DataUtils::mergeInner));
    }

    private static Object mergeInner(Object first, Object second) {
        if (first instanceof Map && second instanceof Map) {
            return mergeMap((Map) first, (Map) second);
        }
        if (first instanceof Collection && second instanceof Collection) {
            return mergeList((java.util.List)first, (java.util.List)second);
        }
        return second;
    }
}
