/*
 * Generic ORMLite data access for any entity type T. Every method builds a new DatabaseHelper,
 * looks up the Dao for the entity class, runs one operation and closes the helper in a finally
 * block. No connection or Dao is kept between calls, and the Context is the only state the methods
 * share. An SQLException is caught and printed, so callers learn of a failure only through a -1
 * result or an empty list, never through an exception.
 */
package com.dralario.passview.database;

import android.content.ContentValues;
import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 通用数据库访问类：每次操作都新建一个 DatabaseHelper，操作结束后关闭
 */
public class DaoManager<T> {
    /**
     * Used only to build a DatabaseHelper inside each method; it is not checked for null here.
     */
    private Context context;
    public DaoManager(Context context) {
        this.context = context;
    }

    /**
     *
     * @param t 被插入对象
     * @return 结果：成功1/失败-1
     */
    public  int insert(T t){
        int result=-1;
        DatabaseHelper helper=new DatabaseHelper(context);
        try {
            // The Dao is found from the runtime class of t, so t must be non-null; a
            // NullPointerException from getClass is not caught, though the finally block still
            // closes the helper.
            Dao<T, Integer> daoImpl=(Dao<T, Integer>) helper.getDao(t.getClass());
            // create returns the number of rows inserted, normally 1; result keeps -1 only when an
            // SQLException is caught.
            result=daoImpl.create(t);
        }catch (SQLException e){
            e.printStackTrace();
        }finally {
            helper.close();
        }
        return result;
    }

    /**
     * 不存在便尝试插入
     * @param t 被插入对象
     * @param map 对象中必须唯一的值
     * @return 结果：成功1/失败-1
     */

    public  int insertIfAbsent(T t,Map<String,Object> map){
        int result=-1;
        DatabaseHelper helper=new DatabaseHelper(context);
        try {
            Dao<T, Integer> daoImpl=(Dao<T, Integer>) helper.getDao(t.getClass());
            // queryForFieldValues returns rows where every map entry equals its column, and the
            // insert happens only when none match; when a match exists result stays -1, the same
            // value a failure gives.
            if(daoImpl.queryForFieldValues(map).size()<1){
                result=daoImpl.create(t);
            }
        }catch (SQLException e){
            e.printStackTrace();
        }finally {
            helper.close();
        }
        return result;
    }

    /**
     * 查询对象所有记录
     * @param clz 查询对象
     * @return 返回查询List
     */
    public  List<T> queryAll(Class<T>clz) {
        // Starts as an empty list, so a failed query returns an empty list rather than null.
        List<T>list=new ArrayList<>();
        DatabaseHelper helper=new DatabaseHelper(context);
        try {
            Dao<T,Integer>daoImpl=helper.getDao(clz);
            list=daoImpl.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }finally{
            helper.close();
        }
        return list;
    }

    /**
     * 有序查询获得list
     *
     * @param clz 查询对象
     * @param col 排列字段
     * @param isAsc true升序，false降序
     * @param limit 多少
     * @return List
     */
    public List<T> queryOrdered (Class<T> clz, String col, boolean isAsc, long limit){
        List<T>list=new ArrayList<>();
        DatabaseHelper helper=new DatabaseHelper(context);
        try {
            Dao<T,Integer>daoImpl=helper.getDao(clz);
            // Any other value is passed to limit unchanged, so a limit of 10 returns at most the
            // first 10 rows in col order.
            if(limit==-1)   //-1,则没有上限
                list=daoImpl.queryBuilder().orderBy(col,isAsc).query();
            else
                list=daoImpl.queryBuilder().orderBy(col, isAsc).limit(limit).query();

        } catch (SQLException e) {
            e.printStackTrace();
        }finally{
            helper.close();
        }
        return list;

    }

    /**
     * 删除指定值对象
     * @param t 被删除对象
     * @return 结果：成功删除数/失败-1
     */
    public  int delete(T t){
        int result=-1;
        DatabaseHelper helper=new DatabaseHelper(context);
        try {
            Dao<T, Integer> daoImpl=(Dao<T, Integer>) helper.getDao(t.getClass());
            // ORMLite deletes by the object's id field, so only that row's id decides what is
            // removed.
            result= daoImpl.delete(t);                           //正常是1
        } catch (SQLException e) {
            e.printStackTrace();
        }finally{
            helper.close();
        }
        return result;
    }

    /**
     * 更新指定值对象
     * @param clz 查询表单
     * @param cv 将要更新的值
     * @param columnName 已有值的列名
     * @param columnValue 已有值列名对应值
     * @return 结果：成功更行数/-1
     */
    public int update(Class<T>clz,ContentValues cv,String columnName,Object columnValue){
        int result=-1;
        DatabaseHelper helper=new DatabaseHelper(context);
        try {
            Dao<T, Integer> daoImpl=helper.getDao(clz);
            UpdateBuilder<T,Integer>updateBuilder= daoImpl.updateBuilder();
            // Only rows whose columnName equals columnValue change, and every key in cv becomes a
            // SET column; cv holding name and note updates both columns on every matching row.
            updateBuilder.where().eq(columnName, columnValue);
            for(String s:cv.keySet()){
                updateBuilder.updateColumnValue(s, cv.get(s));
            }
            // Gives the number of rows changed, which is 0 when no row matches.
            result=updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }finally{
            helper.close();
        }
        return result;
    }

    /**
     * 更新指定值对象
     * @param t 更新对象
     * @return 结果：成功更新数/失败-1
     */
    public  int update(T t){
        int result=-1;
        DatabaseHelper helper=new DatabaseHelper(context);
        try {
            Dao<T, Integer> daoImpl=(Dao<T, Integer>) helper.getDao(t.getClass());
            // Writes every persisted field of t to the row that has the same id.
            result= daoImpl.update(t);                           //正常是1
        } catch (SQLException e) {
            e.printStackTrace();
        }finally{
            helper.close();
        }
        return result;
    }

}
