/*
 * Maps SQLite rows to and from plain Java objects by reflection. generateFieldColumnMap derives
 * snake_case column names from camelCase field names. The resulting column-to-field map drives
 * reading in getObjects, writing in save (insert or update chosen per object), deleting by key
 * columns, and filling relation fields in eagerLoad. sync reconciles a list with a table's rows as
 * creates, updates and deletes, letting a callback veto each change and notifying it afterwards.
 * Overloads taking a Context get the database from DBHelper, and the readers close the cursors
 * they are given.
 */
package br.com.lordetia.esmeralda.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.data.DBHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class DatabaseUtils {

    /**
     * Writes one field value into ContentValues under a column name. save builds one of these per
     * mapped field, with the cast fixed by the field's declared type.
     */
    private interface ValueAssignment {
        void assign(ContentValues values, Object val);
    }

    /**
     * Returns defaultValue only when no row matches. A matching row whose column is NULL yields
     * null, not the default.
     */
    public static Object querySingleColumn(Context context, String table, String column, String selection, String[] selectionArgs, Object defaultValue) {
        HashMap<String, Object> item = querySingle(context, table, new String[] {column}, selection, selectionArgs);

        return item == null ? defaultValue : item.get(column);
    }

    public static HashMap<String, Object> querySingle(Context context, String table, String[] columns, String selection, String[] selectionArgs) {
        return querySingle(DBHelper.getInstance(context).getReadableDatabase(), table, columns, selection, selectionArgs);
    }

    /**
     * Reads every matching row and keeps the first, since the query has no LIMIT. Returns null
     * when nothing matches.
     */
    public static HashMap<String, Object> querySingle(SQLiteDatabase db, String table, String[] columns, String selection, String[] selectionArgs) {
        ArrayList<HashMap<String, Object>> list = queryAll(db, table, columns, selection, selectionArgs);

        return list.size() == 0 ? null : list.get(0);
    }

    public static ArrayList<HashMap<String, Object>> queryAll(Context context, String table, String[] columns, String selection, String[] selectionArgs) {
        return queryAll(DBHelper.getInstance(context).getReadableDatabase(), table, columns, selection, selectionArgs);
    }

    /**
     * No grouping, having or ordering is passed, so the "first" row used by querySingle is
     * whatever SQLite returns first.
     */
    public static ArrayList<HashMap<String, Object>> queryAll(SQLiteDatabase db, String table, String[] columns, String selection, String[] selectionArgs) {
        return readCursor(db.query(table, columns, selection, selectionArgs, null, null, null));
    }

    /**
     * Turns each row into a map from column name to the value chosen by readColumn, then closes
     * the cursor, so callers must not reuse it.
     */
    public static ArrayList<HashMap<String, Object>> readCursor(Cursor cursor) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        String[] columns = cursor.getColumnNames();
        HashMap<String, Object> item;

        while (cursor.moveToNext()) {
            item = new HashMap<>();

            for (String column : columns) {
                item.put(column, readColumn(cursor, column));
            }

            list.add(item);
        }

        cursor.close();

        return list;
    }

    /**
     * Uses the default map, keyed by snake_case column and giving the camelCase field name.
     */
    public static <T> List<T> getObjects(Cursor cursor, Class<T> cls) {
        return getObjects(cursor, cls, generateFieldColumnMap(cls, true, null));
    }

    /**
     * Each cursor column is looked up in fieldColumns (column to field name) and matched to a
     * field of cls or a superclass. cls needs a no-argument constructor for newInstance. On a
     * reflection error the stack trace is printed and the objects built so far are returned; the
     * finally block closes the cursor either way.
     */
    public static <T> List<T> getObjects(Cursor cursor, Class<T> cls, HashMap<String, String> fieldColumns) {
        List<T> list = new ArrayList<>();

        try {
            String[] columns;
            int index;
            Class<?> fieldClass;
            Object val;
            Field field;

            while (cursor.moveToNext()) {
                T item = cls.newInstance();

                columns = cursor.getColumnNames();

                for (String column : columns) {
                    field = getDeclaredField(cls, fieldColumns.get(column));
                    field.setAccessible(true);

                    index = cursor.getColumnIndex(column);

                    fieldClass = field.getType();

                    // NULL becomes null only for reference fields. A primitive field takes
                    // whatever the typed getter returns for NULL.
                    if (!fieldClass.isPrimitive() && cursor.isNull(index)) {
                        val = null;
                    } else if (String.class.equals(fieldClass)) {
                        val = cursor.getString(index);
                    } else if (boolean.class.equals(fieldClass) || Boolean.class.equals(fieldClass)) {
                        // Booleans are stored as integers and only 1 reads as true, so 2 or -1
                        // read as false.
                        val = cursor.getInt(index) == 1;
                    } else if (double.class.equals(fieldClass) || Double.class.equals(fieldClass)) {
                        val = cursor.getDouble(index);
                    } else if (int.class.equals(fieldClass) || Integer.class.equals(fieldClass)) {
                        val = cursor.getInt(index);
                    } else if (byte.class.equals(fieldClass) || Byte.class.equals(fieldClass)) {
                        val = (byte) cursor.getInt(index);
                    } else if (long.class.equals(fieldClass) || Long.class.equals(fieldClass)) {
                        val = cursor.getLong(index);
                    } else if (float.class.equals(fieldClass) || Float.class.equals(fieldClass)) {
                        val = cursor.getFloat(index);
                    } else if (short.class.equals(fieldClass) || Short.class.equals(fieldClass)) {
                        val = cursor.getShort(index);
                    } else {
                        val = null;
                    }

                    field.set(item, val);
                }

                list.add(item);
            }
        } catch (IllegalAccessException | NoSuchFieldException | InstantiationException e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return list;
    }

    /**
     * The Java type follows the storage class of this row's value, not the declared column type.
     * Integers always come back as Long and reals as Float, not Double.
     */
    private static Object readColumn(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        int type = cursor.getType(index);

        switch (type) {
            case Cursor.FIELD_TYPE_STRING:
                return cursor.getString(index);
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(index);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getFloat(index);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(index);
            case Cursor.FIELD_TYPE_NULL:
            default:
                return null;
        }
    }

    /**
     * Uses the writable database, the default column map and the key column id. Insert or update
     * is decided per object.
     */
    public static <T> T save(Context context, String table, T obj) {
        return save(context, table, obj, null, null, false);
    }

    public static <T> T save(Context context, String table, T obj, HashMap<String, String> fieldColumns, String[] primaryKeyFields, boolean insert) {
        return save(DBHelper.getInstance(context).getWritableDatabase(), table, obj, fieldColumns, primaryKeyFields, insert);
    }

    public static <T> T save(SQLiteDatabase db, String table, T obj) {
        return save(db, table, obj, null);
    }

    public static <T> T save(SQLiteDatabase db, String table, T obj, HashMap<String, String> fieldColumns) {
        return save(db, table, obj, fieldColumns, null, false);
    }

    /**
     * Wraps the object in a one-element list so it goes through the batch path. The same instance
     * is returned, with its key field set if a row was inserted with an unset key.
     */
    public static <T> T save(SQLiteDatabase db, String table, T obj, HashMap<String, String> fieldColumns, String[] primaryKeyFields, boolean insert) {
        List<T> objs = new ArrayList<>();
        objs.add(obj);

        save(db, table, objs, fieldColumns, primaryKeyFields, insert);

        return objs.get(0);
    }

    public static <T> void save(SQLiteDatabase db, String table, List<T> objs, HashMap<String, String> fieldColumns) {
        save(db, table, objs, fieldColumns, null, false);
    }

    /**
     * Reflection data comes from the first object's class and is reused for every object in the
     * list. An empty list returns before any lookup.
     */
    public static <T> void save(SQLiteDatabase db, String table, List<T> objs, HashMap<String, String> fieldColumns, String[] primaryKeyFields, boolean insert) {
        if (objs.size() == 0) {
            return;
        }

        Class<?> cls = objs.get(0).getClass();

        // A null map means the default map from snake_case column to camelCase field.
        if (fieldColumns == null) {
            fieldColumns = generateFieldColumnMap(cls, true, null);
        }

        try {
            List<ValueAssignment> assignments = new ArrayList<>();
            List<Field> fields = new ArrayList<>();
            Field field;
            Class<?> fc;

            // Builds two parallel lists, where assignments.get(i) writes fields.get(i) under
            // column f. Unsupported field types hit continue before either list grows, so the
            // indices stay aligned. f is a per-iteration copy captured by each lambda.
            for (String field_ : fieldColumns.keySet()) {
                String f = field_;
                field = getDeclaredField(cls, fieldColumns.get(f));
                fc = field.getType();

                if (String.class.equals(fc)) {
                    // Each cast selects the matching ContentValues.put overload. Field.get returns
                    // primitives boxed, so the wrapper casts succeed.
                    assignments.add((values, val) -> values.put(f, (String) val));
                } else if (boolean.class.equals(fc) || Boolean.class.equals(fc)) {
                    assignments.add((values, val) -> values.put(f, (Boolean) val));
                } else if (double.class.equals(fc) || Double.class.equals(fc)) {
                    assignments.add((values, val) -> values.put(f, (Double) val));
                } else if (int.class.equals(fc) || Integer.class.equals(fc)) {
                    assignments.add((values, val) -> values.put(f, (Integer) val));
                } else if (byte.class.equals(fc) || Byte.class.equals(fc)) {
                    assignments.add((values, val) -> values.put(f, (Byte) val));
                } else if (long.class.equals(fc) || Long.class.equals(fc)) {
                    assignments.add((values, val) -> values.put(f, (Long) val));
                } else if (float.class.equals(fc) || Float.class.equals(fc)) {
                    assignments.add((values, val) -> values.put(f, (Float) val));
                } else if (short.class.equals(fc) || Short.class.equals(fc)) {
                    assignments.add((values, val) -> values.put(f, (Short) val));
                } else {
                    continue;
                }

                field.setAccessible(true);

                fields.add(field);
            }

            // Maps each key column to its field. When primaryKeyFields is null, the key is the
            // single column id.
            HashMap<String, Field> primaryKeyColumnFields = getPrimaryKeyFields(primaryKeyFields, cls, fieldColumns);
            Field keyField;
            ContentValues values;
            long id;

            for (T obj : objs) {
                values = new ContentValues();

                for (int i = 0; i < fields.size(); i++) {
                    assignments.get(i).assign(values, fields.get(i).get(obj));
                }

                // An object is inserted when any of its primary key fields is still unset
                boolean insertObj = insert;

                // When insert is false, each key field is checked with isEmpty. An id of 0 or null
                // therefore forces an insert.
                if (!insertObj) {
                    for (Field keyField_ : primaryKeyColumnFields.values()) {
                        if (isEmpty(keyField_.get(obj))) {
                            insertObj = true;
                            break;
                        }
                    }
                }

                if (insertObj) {
                    // The generated row id goes back into a single key field, the first entry of
                    // the key map. With several key columns, that is whichever entry the HashMap
                    // yields first.
                    String key = primaryKeyColumnFields.keySet().iterator().next();
                    keyField = primaryKeyColumnFields.get(key);

                    boolean idEmpty = isEmpty(keyField.get(obj));

                    // An unset key is left out of the row so SQLite assigns one. A set key, for
                    // example id 42 with insert true, is inserted as given and is not overwritten
                    // afterwards.
                    if (idEmpty) {
                        values.remove(key);
                    }

                    // insertOrThrow raises an SQLException on failure instead of returning -1, so
                    // the id below is a real row id.
                    id = db.insertOrThrow(table, null, values);

                    if (idEmpty) {
                        // The row id is a long, so int and Integer key fields get it narrowed by a
                        // cast; any other key type is set with the long itself.
                        if (int.class.equals(keyField.getType()) || Integer.class.equals(keyField.getType())) {
                            keyField.set(obj, (int) id);
                        } else {
                            keyField.set(obj, id);
                        }
                    }
                } else {
                    // Updates match on every key column joined with AND. The key values' toString
                    // results are the arguments.
                    Object[] where = fieldsToWhere(primaryKeyColumnFields, obj);

                    db.update(table, values, (String) where[0], (String[]) where[1]);
                }
            }
        } catch (IllegalAccessException | NoSuchFieldException e) {
            // Reflection failures are rethrown unchecked. SQL exceptions from insertOrThrow pass
            // through unchanged.
            throw new RuntimeException(e);
        }
    }

    public static <T> T find(Context context, String table, long id, Class<T> cls) {
        return find(DBHelper.getInstance(context).getReadableDatabase(), table, id, cls);
    }

    /**
     * Queries on a column named id, and getObjects maps each returned column through the default
     * map. Returns null when no row has that id.
     */
    public static <T> T find(SQLiteDatabase db, String table, long id, Class<T> cls) {
        List<T> list = getObjects(db.query(table, new String[] {"*"}, "id = ?", new String[] {Long.toString(id)}, null, null, null), cls);

        return list.size() == 0 ? null : list.get(0);
    }

    /**
     * Each column name gets an underscore before every capital letter and is then lowercased:
     * createdAt gives created_at, and ID gives _i_d. With camelCase true the map goes from column
     * to field, which is the direction readers and writers use; with false it goes from field to
     * column. Static fields and excluded names are skipped.
     */
    public static HashMap<String, String> generateFieldColumnMap(Class<?> cls, boolean camelCase, String[] excluded) {
        String column, field;
        HashMap<String, String> fieldColumns = new HashMap<>();

        if (excluded == null) {
            excluded = new String[0];
        }

        // Inherited fields are reached both here and through getAllDeclaredFields. Repeated puts
        // write the same key with the same value.
        while (cls != null) {
            for (Field field_ : getAllDeclaredFields(cls)) {
                field = field_.getName();

                if (!ArrayUtils.contains(excluded, field) && !Modifier.isStatic(field_.getModifiers())) {
                    column = field.replaceAll("([A-Z])", "_$1").toLowerCase();

                    if (camelCase) {
                        fieldColumns.put(column, field);
                    } else {
                        fieldColumns.put(field, column);
                    }
                }
            }

            cls = cls.getSuperclass();
        }

        return fieldColumns;
    }

    /**
     * Deletes the row matched by the object's key columns, using the default map and the key
     * column id.
     */
    public static <T> void delete(Context context, T obj, String table) {
        delete(context, obj, table, null, null);
    }

    public static <T> void delete(Context context, T obj, String table, HashMap<String, String> fieldColumns, String[] primaryKeyFields) {
        delete(DBHelper.getInstance(context).getWritableDatabase(), obj, table, fieldColumns, primaryKeyFields);
    }

    public static <T> void delete(SQLiteDatabase db, T obj, String table) {
        delete(db, obj, table, null, null);
    }

    /**
     * Wraps the object in a list so single and batch deletes share one path.
     */
    public static <T> void delete(SQLiteDatabase db, T obj, String table, HashMap<String, String> fieldColumns, String[] primaryKeyFields) {
        List<T> objs = new ArrayList<>();
        objs.add(obj);

        delete(db, objs, table, fieldColumns, primaryKeyFields);
    }

    private static <T> void delete(SQLiteDatabase db, T obj, String table, HashMap<String, Field> primaryKeyColumnFields) {
        try {
            Object[] where = fieldsToWhere(primaryKeyColumnFields, obj);

            db.delete(table, (String) where[0], (String[]) where[1]);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> void delete(SQLiteDatabase db, List<T> objs, String table) {
        delete(db, objs, table, null, null);
    }

    /**
     * Key fields are resolved once from the first object's class. Each object then gets its own
     * DELETE, with an AND of its key values. Every key value must be non-null, because
     * fieldsToWhere calls toString on it.
     */
    public static <T> void delete(SQLiteDatabase db, List<T> objs, String table, HashMap<String, String> fieldColumns, String[] primaryKeyFields) {
        if (objs.size() == 0) {
            return;
        }

        if (fieldColumns == null) {
            fieldColumns = generateFieldColumnMap(objs.get(0).getClass(), true, null);
        }

        try {
            HashMap<String, Field> primaryKeyColumnFields = getPrimaryKeyFields(primaryKeyFields, objs.get(0).getClass(), fieldColumns);

            for (T obj : objs) {
                Object[] where = fieldsToWhere(primaryKeyColumnFields, obj);

                db.delete(table, (String) where[0], (String[]) where[1]);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Attaches a related object to its owner, either by setting a single-valued field or by
     * appending to a List field.
     */
    private interface RelationAssignment<T, S> {
        void assign(T obj, S val) throws IllegalAccessException;
    }

    /**
     * Loads, in one query, every row of table whose relation column holds one of the objects' id
     * values. The rows are mapped to relCls, and each is attached to its owner through a field of
     * cls typed relCls or a List of relCls. The related class needs a field for the relation
     * column, read as an int. An empty list returns before any query.
     */
    public static <T, S> void eagerLoad(SQLiteDatabase db, List<T> objs, String table, String relation, Class<S> relCls) {
        if (objs.size() == 0) {
            return;
        }

        try {
            Class<T> cls = (Class<T>) objs.get(0).getClass();
            Field idField = getDeclaredField(cls, "id");
            idField.setAccessible(true);
            List<String> questions = new ArrayList<>();
            String[] ids = new String[objs.size()];
            // Keyed by id, so if two objects share an id, only the later one stays in the map and
            // receives related rows.
            HashMap<Integer, T> indexObj = new HashMap<>();
            int id;
            Cursor cursor;
            T obj;

            for (int i = 0; i < objs.size(); i++) {
                obj = objs.get(i);

                // getInt accepts only int fields or primitive types that widen to int; an Integer
                // or long id field makes it throw.
                id = idField.getInt(obj);

                indexObj.put(id, obj);
                ids[i] = Integer.toString(id);
                questions.add("?");
            }

            cursor = db.query(table, null, relation + " IN (" + StringUtils.join(questions, ",") + ")", ids, null, null, null);
            HashMap<String, String> fieldColumns = generateFieldColumnMap(relCls, true, null);
            List<S> relObjs = getObjects(cursor, relCls, fieldColumns);

            // With no related rows, the owners are left untouched, so their List fields keep any
            // prior contents.
            if (relObjs.size() == 0) {
                return;
            }

            Field relField = getDeclaredField(relCls, fieldColumns.get(relation));
            relField.setAccessible(true);

            // -1 means no type-variable index has been found yet; getRelationAssignment resolves
            // it while walking up the class chain.
            RelationAssignment<T, S> relationAssignment = getRelationAssignment(cls, relCls, -1);

            for (S relObj : relObjs) {
                // The related object's relation value selects its owner by id. The object is then
                // set on that owner or appended to the owner's list.
                relationAssignment.assign(indexObj.get(relField.getInt(relObj)), relObj);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Searches the fields of cls, inherited ones included, for a field of exactly relationCls
     * (set) or a List field whose element type matches (appended to). With generic -1, the element
     * type must be relationCls itself. If nothing matches and cls extends a generic superclass
     * with relationCls as a type argument, that argument's index is passed up. A superclass List
     * field declared with the type variable can then match by the variable's name. Returns null
     * once the chain ends with no match.
     */
    private static <T, S> RelationAssignment<T, S> getRelationAssignment(Class<?> cls, Class<S> relationCls, int generic) throws IllegalAccessException {
        Class<?> fieldCls;
        Type listType;

        for (Field field_ : getAllDeclaredFields(cls)) {
            Field field = field_;
            fieldCls = field.getType();

            if (fieldCls == relationCls) {
                field.setAccessible(true);

                return field::set;
            } else if (fieldCls == List.class) {
                listType = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];

                // Example: with generic 0, a superclass declaring a List<T> field matches when its
                // first type parameter prints as T.
                if (generic != -1 ? listType.toString().equals(cls.getTypeParameters()[generic].toString()) : listType == relationCls) {
                    field.setAccessible(true);

                    // The List field must already hold a list; the lambda only adds to it and
                    // never creates one.
                    return (obj, val) -> ((List<S>) field.get(obj)).add(val);
                }
            }
        }

        // The index is computed only while generic is still -1, and once found it is passed
        // unchanged to every higher superclass.
        if (generic == -1) {
            Type superclass = cls.getGenericSuperclass();

            if (superclass instanceof ParameterizedType) {
                Type[] types = ((ParameterizedType) superclass).getActualTypeArguments();

                for (int i = 0; i < types.length; i++) {
                    // Matching is by toString, so relationCls must be the type argument itself,
                    // not nested inside another generic type.
                    if (types[i].toString().equals(relationCls.toString())) {
                        generic = i;

                        break;
                    }
                }
            }
        }

        Class<?> superclass = cls.getSuperclass();

        return superclass == null ? null : getRelationAssignment(superclass, relationCls, generic);
    }

    /**
     * Hooks used by sync. The can methods run before any write and can veto a create, update or
     * delete. The on methods run after each batch is written. Every method defaults to allowing or
     * doing nothing.
     */
    public interface ChangeCallback<T> {
        default boolean canCreate(T obj) {
            return true;
        }

        default boolean canUpdate(T newObj, T oldObj) {
            return true;
        }

        default boolean canDelete(T obj) {
            return true;
        }

        default void onItemCreated(T obj) {

        }

        default void onItemUpdated(T newObj, T oldObj) {

        }

        default void onItemDeleted(T obj) {

        }
    }

    /**
     * Makes the table's rows match objs. When relation is not null, only rows whose relation
     * column equals relId are considered. Objects and rows are paired by equal primaryKeyField
     * values: pairs become updates, unpaired objects become inserts and unpaired rows become
     * deletes. Writes run as inserts, then updates, then deletes, each batch followed by its
     * callbacks.
     */
    public static <T> void sync(SQLiteDatabase db, String table, int relId, String relation, String primaryKeyField, List<T> objs, Class<T> cls, ChangeCallback<T> callback, HashMap<String, String> fieldColumns) {
        // saveObjs is a copy, so removing matched entries leaves the caller's list intact. The
        // objects themselves are shared and receive relId and ids.
        ArrayList<T> saveObjs = new ArrayList<>(objs), dbObjs, newTemp, oldTemp;
        Cursor cursor;
        Field relField = null, pkField = null, keyField;
        String relationWhere = null;
        String[] relationParams = null, pkFields;
        int saveObjIdx, dbObjIdx;
        T saveObj, dbObj;
        Object pkVal;

        if (fieldColumns == null) {
            fieldColumns = generateFieldColumnMap(cls, true, null);
        }

        try {
            if (relation != null) {
                relationWhere = relation + " = ?";
                relationParams = new String[] {Integer.toString(relId)};

                relField = getDeclaredField(cls, fieldColumns.get(relation));
                relField.setAccessible(true);
            }

            cursor = db.query(table, null, relationWhere, relationParams, null, null, null);
            dbObjs = (ArrayList<T>) getObjects(cursor, cls, fieldColumns);
            newTemp = new ArrayList<>();
            oldTemp = new ArrayList<>();

            // Rows are keyed by id when the column map has an id column. Otherwise the pair of
            // relation and primaryKeyField serves as the composite key for writes.
            pkFields = new String[] {"id"};

            if (!fieldColumns.containsKey(pkFields[0])) {
                pkFields = new String[] {relation, primaryKeyField};
            } else {
                pkField = getDeclaredField(cls, fieldColumns.get(pkFields[0]));
                pkField.setAccessible(true);
            }

            keyField = getDeclaredField(cls, fieldColumns.get(primaryKeyField));
            keyField.setAccessible(true);

            for (saveObjIdx = 0; saveObjIdx < saveObjs.size(); saveObjIdx++) {
                saveObj = saveObjs.get(saveObjIdx);

                // Each incoming object gets the parent id before matching, so it is saved under
                // that parent.
                if (relField != null) {
                    relField.set(saveObj, relId);
                }

                pkVal = keyField.get(saveObj);

                for (dbObjIdx = 0; dbObjIdx < dbObjs.size(); dbObjIdx++) {
                    dbObj = dbObjs.get(dbObjIdx);

                    // Example: an incoming object with code 7 pairs with the first row with code
                    // 7, and both leave the working lists. Neither is then inserted or deleted,
                    // even if canUpdate refuses. If two rows share a key, only the first is paired
                    // and the others stay as deletes.
                    if (Objects.equals(keyField.get(dbObj), pkVal)) {
                        if (callback.canUpdate(saveObj, dbObj)) {
                            oldTemp.add(dbObj);
                            newTemp.add(saveObj);

                            // Copying the row's id lets the update below find the row by id, since
                            // the incoming object may carry none.
                            if (pkField != null) {
                                pkField.set(saveObj, pkField.get(dbObj));
                            }
                        }

                        dbObjs.remove(dbObjIdx);
                        saveObjs.remove(saveObjIdx);
                        // Stepping back one index keeps the next object, which has shifted into
                        // this slot, from being skipped.
                        saveObjIdx--;

                        break;
                    }
                }
            }

            // Unpaired objects are offered to canCreate, and refused ones are dropped without
            // being written.
            for (saveObjIdx = 0; saveObjIdx < saveObjs.size(); saveObjIdx++) {
                if (!callback.canCreate(saveObjs.get(saveObjIdx))) {
                    saveObjs.remove(saveObjIdx);
                    saveObjIdx--;
                }
            }

            // Unpaired rows are offered to canDelete, and refused ones stay in the table.
            for (dbObjIdx = 0; dbObjIdx < dbObjs.size(); dbObjIdx++) {
                if (!callback.canDelete(dbObjs.get(dbObjIdx))) {
                    dbObjs.remove(dbObjIdx);
                    dbObjIdx--;
                }
            }

            // insert true forces an INSERT. When the key is id and unset, SQLite assigns it and
            // save writes it back before onItemCreated sees the object.
            save(db, table, saveObjs, fieldColumns, pkFields, true);

            for (T obj : saveObjs) {
                callback.onItemCreated(obj);
            }

            // These objects carry the row's id copied above, so save updates them, unless that id
            // is 0, which isEmpty treats as unset.
            save(db, table, newTemp, fieldColumns, pkFields, false);

            for (int i = 0; i < newTemp.size(); i++) {
                callback.onItemUpdated(newTemp.get(i), oldTemp.get(i));
            }

            // Deletes match on the pkFields values of the row objects read at the start.
            delete(db, dbObjs, table, fieldColumns, pkFields);

            for (T obj : dbObjs) {
                callback.onItemDeleted(obj);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Collects the fields of cls and of every superclass below Object, with subclass fields first.
     * Static fields are included.
     */
    private static Field[] getAllDeclaredFields(Class<?> cls) {
        if (cls.equals(Object.class)) {
            return new Field[0];
        }

        Field[] fields = cls.getDeclaredFields();
        Class<?> superclass = cls.getSuperclass();

        return superclass == null ? fields : ArrayUtils.addAll(fields, getAllDeclaredFields(superclass));
    }

    /**
     * Searches cls and then each superclass, returning the first field with that name, so a
     * subclass field hides an inherited one with the same name. Throws the NoSuchFieldException
     * raised at the top of the chain when no class has the field.
     */
    private static Field getDeclaredField(Class<?> cls, String fieldName) throws NoSuchFieldException {
        try {
            return cls.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            Class<?> superclass = cls.getSuperclass();

            if (superclass == null) {
                throw e;
            }

            return getDeclaredField(superclass, fieldName);
        }
    }

    /**
     * Null, or any Number whose long value is 0, counts as unset. For example, a Double of 0.4
     * truncates to 0 and counts as unset, while an empty string does not.
     */
    private static boolean isEmpty(Object obj) {
        return obj == null || (Number.class.isAssignableFrom(obj.getClass()) && ((Number) obj).longValue() == 0);
    }

    /**
     * Maps each key column to its field through fieldColumns (column to field name). The default
     * is the single column id.
     */
    private static HashMap<String, Field> getPrimaryKeyFields(String[] primaryKeyFields, Class<?> cls, HashMap<String, String> fieldColumns) throws NoSuchFieldException {
        if (primaryKeyFields == null) {
            primaryKeyFields = new String[] {"id"};
        }

        HashMap<String, Field> primaryKeyColumnFields = new HashMap<>();
        Field field;

        for (String keyField : primaryKeyFields) {
            field = getDeclaredField(cls, fieldColumns.get(keyField));
            field.setAccessible(true);

            primaryKeyColumnFields.put(keyField, field);
        }

        return primaryKeyColumnFields;
    }

    /**
     * Returns a two-element array: the clause at index 0, such as "id = ? AND code = ?", and the
     * argument strings at index 1. Both are built in the same HashMap iteration order, so
     * placeholders and values line up. Example: key id with value 5 gives "id = ?" and {"5"}.
     */
    private static Object[] fieldsToWhere(HashMap<String, Field> primaryKeyColumnFields, Object obj) throws IllegalAccessException {
        String[] where = new String[primaryKeyColumnFields.size()];
        String[] params = new String[primaryKeyColumnFields.size()];

        int index = 0;

        for (String keyField : primaryKeyColumnFields.keySet()) {
            Field keyFieldField = primaryKeyColumnFields.get(keyField);
            Object val = keyFieldField.get(obj);

            where[index] = keyField + " = ?";
            params[index] = val.toString();
            index++;
        }

        return new Object[] {StringUtils.join(where, " AND "), params};
    }
}
