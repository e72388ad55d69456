package com.sap.b1i.coordservice;

import com.sap.b1i.utilities.CmdPrompt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

/**
* The SharedObjectClient class provides methods to store and retrieve persistent
* key based objects. The keys must be unique within the object group.<BR>
* The SharedObjectClient uses the given connection to communicate with the
* coordination database and to access the data for storing objects.
* The objects are stored as BLOB in a database table.<BR>
* Create an instance of this class for all operations on the shared objects
* within a single connection (a single transaction).
* <P>The objects, that are put into the shared object store and retrieved from the store,
* must be self-contained because they will be serialized or deserialized,
* using ObjectInputStream and ObjectOutputStream.<BR>
* Therefore make use of implementing the java.io.Serializable interface to ensure that all
* members of an object are stored and retrieved.<BR>
* To avoid unpredictable effects of changing the class spezification (attributes, methods)
* over a longer period of time you can use the serialization version control "serialVersionUID"
* to ensure that versions of objects stored can be compatible handled.
* However, this does't ensure that deserialized objects provide the new data attributes.
* With other words, objects, that wer stored with the old version of the class (one or several
* attributes missing at that time) will be retrieved with the old version only (attributes missing
* or filled with default values).
*/
class SharedObjectClient {
  // data managed by the B1ICoordService database:
  private Connection conn;
  private String     owner;
  //--------------------------------------------------------------------------------------------
  /**
  * Constructor.
  *
  * @param conn : Database connection. This must not be used for other purposes (SQL statements)!
  *               It is also important to fulfill the set of conditions, that are listed below.
  * @param owner: Schema owner.
  * @throws CoordServiceException: if any of below listed conditions is not true
  *          <BR>- Connection not closed
  *          <BR>- Auto commit disabled
  *          <BR>- Transaction isolation READ UNCOMMITTED
  *          <BR>- Multiple transactions supported
  *          <BR>- Batch updates supported
  */
  public SharedObjectClient(Connection conn, String owner) throws CoordServiceException {
    this.conn = conn;
    this.owner = owner;

    try {
      if (conn.isClosed())                                  throw new CoordServiceException(false, 9);
      if (conn.getAutoCommit())                             throw new CoordServiceException(false, 10);

      int level = conn.getTransactionIsolation();
      if (level != Connection.TRANSACTION_READ_UNCOMMITTED) throw new CoordServiceException(false, 11);

      DatabaseMetaData metaData = conn.getMetaData();
      if (!metaData.supportsMultipleTransactions())         throw new CoordServiceException(false, 18);
      if (!metaData.supportsBatchUpdates())                 throw new CoordServiceException(false, 19);

    } catch (SQLException ex) {
      throw new CoordServiceException(false, 12, ex.toString());
    }
  }
  /**
  * Method to get a partial sho client for shared objects within a specific name space.
  * @param nameSpace: Area where a version of objects with same search key can exist simultaneously
  *                   - search key segment 1 (of 3)
  * @return ShoClientNS: partial sho client with name space applied to all requests
  * @throws CoordServiceException: if any error occurs
  */
  public ShoClientNS getShoClientNS(String nameSpace) throws CoordServiceException {
    return new ShoClientNS(nameSpace);
  }
  /**
  * Inner class to implement a client instance working within a specific name space.
  */
  public class ShoClientNS {
    private String                   nameSpace;
    private CoordServiceException[]  lastExceptions = null;
    private PreparedStatement        insert         = null;
    private PreparedStatement        update         = null;
    private PreparedStatement        delete         = null;
    private PreparedStatement        delgrp         = null;
    private PreparedStatement        select         = null;
    private PreparedStatement        selgrp         = null;

    private ShoClientNS(String nameSpace) {
      this.nameSpace = nameSpace;
    }
    //-------------------------------------------------------------------------------------------
    /**
    * Method to store an array of objects with same search key segment 2 at once.
    * Existing objects with same search key (segment 1, 2 and 3) are replaced.
    * Storing is the same as synchronizing the memory objects with persistent store objects.
    * @param group: Collection of objects with same category in common - search key segment 2 (of 3)
    * @param keys: List of keys for all objects to be stored - search key segment 3 (of 3)
    * @param objs: Objects to be stored
    * @return boolean[]: components with flag if the corresponding element of the key array was stored
    * @throws CoordServiceException: if serious error occurs
    */
    public synchronized boolean[] putMany(String group, String[] keys, Object[] objs) throws CoordServiceException  {
      String grps[] = new String[keys.length];
      for (int i=0; i<keys.length; i++) {grps[i] = group;}
      return putMany(grps, keys, objs);
    }
    /**
    * Method to store a list of objects at once.
    * Existing objects with same search key (segment 1, 2 and 3) are replaced.
    * Storing is the same as synchronizing the memory objects with persistent store objects.
    * @param grps: Collection of objects with same category in common - search key segment 2 (of 3)
    * @param keys: List of keys for all objects to be stored - search key segment 3 (of 3)
    * @param objs: Objects to be stored
    * @return boolean[]: components with flag if the corresponding element of the key array was stored
    * @throws CoordServiceException: if serious error occurs
    */
    public synchronized boolean[] putMany(String[] grps, String[] keys, Object[] objs) throws CoordServiceException  {
      boolean[] res = new boolean[keys.length];
      long pit = (new java.util.Date()).getTime();
    /*
    * INSERT to store the first object within the current transaction.
    * UPDATE only if the INSERT fails (PK violated) due to previous operation.
    * INSERT in the loop of an array of objects:
    * - add to batch
    * - execute in block
    * - evaluate batch response:
    *     -3:                  Statement.EXECUTE_FAILED
    */
    try {
      prepareInsert(keys.length);
      prepareUpdate(keys.length);
      int[] ret = insertBlock(grps, keys, objs, pit);
      for (int i=0; i<keys.length; i++) {
        if (ret[i] == Statement.EXECUTE_FAILED) {
          res[i] = false;
        } else {
          res[i] = true;
        }
      }
    } catch (IOException ex) {
      throw new CoordServiceException(false, 13, ex.toString());
    } catch (BatchUpdateException ex) {
      // first turn was not a success; insert failed (e.g. PK violated)
      if ("23000".equals(ex.getSQLState())) {
        try {
          res = insertSingle(grps, keys, objs, pit);
        } catch (SQLException ex2) {
          throw new CoordServiceException(false, 23, ex2.toString());
        } catch (IOException ex2) {
          throw new CoordServiceException(false, 23, ex2.toString());
        }
      } else {
        throw new CoordServiceException(false, 20, ex.toString());
      }
    } catch (SQLException ex) {
      throw new CoordServiceException(false, 20, ex.toString());
    }
    return res;
    }
    //-------------------------------------------------------------------------------------------
    /*
    * Single table row stream data preparation methods
    */
    private void insertOneRow(String group, String key, Object obj, long mod) throws SQLException, IOException {
      // write serialized shared object data to blob
      byte[] stream = obj2bytes(obj);
      insert.setString(1, key);
      insert.setString(2, group);
      insert.setString(3, nameSpace);
      insert.setLong(4, mod);
      insert.setLong(5, mod);
      insert.setBytes(6, stream);
    }
    private void updateOneRow(String group, String key, Object obj, long mod) throws SQLException, IOException {
      // write serialized shared object data to blob
      byte[] stream = obj2bytes(obj);
      update.setString(1, key);
      update.setString(2, group);
      update.setString(3, nameSpace);
      update.setLong(4, mod);
      update.setBytes(5, stream);
      update.setString(6, key);
      update.setString(7, group);
      update.setString(8, nameSpace);
    }
    private void selectOneRow(String group, String key) throws SQLException {
      select.setString(1, key);
      select.setString(2, group);
      select.setString(3, nameSpace);
    }
    private void selectOneGroup(String group) throws SQLException {
      selgrp.setString(1, group);
      selgrp.setString(2, nameSpace);
    }
    private void deleteOneRow(String group, String key) throws SQLException {
      delete.setString(1, key);
      delete.setString(2, group);
      delete.setString(3, nameSpace);
    }
    private void deleteOneGroup(String group) throws SQLException {
      delgrp.setString(1, group);
      delgrp.setString(2, nameSpace);
    }
    //-------------------------------------------------------------------------------------------
    // Stream t/m mapping
    //-------------------------------------------------------------------------------------------
    /*
    * Map object into byte array.
    */
    private byte[] obj2bytes(Object obj) throws IOException {
      ByteArrayOutputStream baost = new ByteArrayOutputStream();
      ObjectOutputStream oost = new ObjectOutputStream(baost);
      oost.writeObject(obj);
      oost.flush();
      oost.close();
      baost.flush();
      baost.close();
      return baost.toByteArray();
    }
    /*
    * Map byte array into object.
    */
    private Object bytes2obj(byte[] bytes) throws IOException, StreamCorruptedException, ClassNotFoundException, OptionalDataException  {
      ByteArrayInputStream baist = new ByteArrayInputStream(bytes);
      ObjectInputStream oist = new ObjectInputStream(baist);
      return oist.readObject();
    }
    //-------------------------------------------------------------------------------------------
    /**
    * MassQuery mode (batch) method to write an array of data as BLOBs into the table row.
    * @return array of results (number of affected records)
    */
    private int[] insertBlock(String[] grps, String[] keys, Object[] objs, long pit) throws IOException, SQLException, BatchUpdateException  {
      for (int i=0; i<keys.length; i++) {
        insertOneRow(grps[i], keys[i], objs[i], pit);
        insert.addBatch();
      }
      return insert.executeBatch();
    }
    /**
    * Single query mode method to write an array of data as BLOBs into the table row.
    * @return insert success flags
    */
    private boolean[] insertSingle(String[] grps, String[] keys, Object[] objs, long pit) throws IOException, SQLException  {
      boolean[] res = new boolean[keys.length];
      for (int i=0; i<keys.length; i++) {
        try {
          insertOneRow(grps[i], keys[i], objs[i], pit);
          insert.executeUpdate();
          res[i] = true;
        } catch (SQLException ex) {
          if ("23000".equals(ex.getSQLState())) {
            try {
              updateOneRow(grps[i], keys[i], objs[i], pit);
              update.executeUpdate();
              res[i] = true;
            } catch (SQLException ex2) {
              lastExceptions[i] = new CoordServiceException(false, 25, ex2.getMessage());
              res[i] = false;
            } catch (IOException ex2) {
              lastExceptions[i] = new CoordServiceException(false, 25, ex2.getMessage());
              res[i] = false;
            }
          } else {
            lastExceptions[i] = new CoordServiceException(false, 22, ""+i);
            res[i] = false;
          }
        }
      }
      return res;
    }
    //-------------------------------------------------------------------------------------------
    /**
    * Method to get all objects with same search key segment 2 (deleting them afterwards).
    * Getting the objects does not mean synchronize memory and persistent storage. If you do not
    * want to clean up the corresponding entries in the coordination storage, you better do not do it now!
    * @param group: Collection of objects with same category in common - search key segment 2 (of 3)
    * @param deleteThen: Immediately remove database entries if this is true - and you are sure that the transaction
    *                    will be committed in any case!
    * @return Object[]: array with the retrieved objects (segment 1 and 2 are identical)
    * @throws CoordServiceException: if serious error occurs, or if deleteThen is true and a row could not be read
    */
    public synchronized Object[] getGroup(String group, boolean deleteThen) throws CoordServiceException  {
      try {
        prepareSelGrp();
        Object[] ret = selectGroup(group);
        if (deleteThen) {
          // rows that could not be read stay; deleting the group would lose them
          if (lastExceptions.length > 0)
            throw new CoordServiceException(false, 24, lastExceptions[0].toString());
          removeGroup(group);
        }
        return ret;
      } catch (SQLException ex) {
        throw new CoordServiceException(false, 24, ex.toString());
      }
    }
    /**
    * Method to get an array of data (objects) from table
    * (small group, may be less than available in DB due to earlier deletion).
    * @param group: Collection of objects with same category in common - search key segment 2 (of 3)
    * @param keys: List of keys for all objects to be retrieved - search key segment 3 (of 3)
    * @param deleteThen: Immediately remove database entries if this is true - and you are sure that the transaction
    *                    will be committed in any case!
    * @return Object[]: components with the retrieved objects corresponding the the key elements
    * @throws CoordServiceException: if serious error occurs
    */
    public synchronized Object[] getMany(String group, String[] keys, boolean deleteThen) throws CoordServiceException {
      String grps[] = new String[keys.length];
      for (int i=0; i<keys.length; i++) {grps[i] = group;}
      return getMany(grps, keys, deleteThen);
    }
    /**
    * Method to get an array of data (objects) from table
    * (small list, may be less than available in DB due to earlier deletion).
    * @param grps: Collection of objects with same category in common - search key segment 2 (of 3)
    * @param keys: List of keys for all objects to be retrieved - search key segment 3 (of 3)
    * @param deleteThen: Immediately remove database entries if this is true - and you are sure that the transaction
    *                    will be committed in any case!
    * @return Object[]: components with the retrieved objects corresponding the the key elements
    * @throws CoordServiceException: if serious error occurs
    */
    public synchronized Object[] getMany(String[] grps, String[] keys, boolean deleteThen) throws CoordServiceException {
      try {
        prepareSelect(keys.length);
        Object[] ret = selectBlock(grps, keys);
        if (deleteThen) {
          // rows that could not be read stay, and so do their exceptions
          CoordServiceException[] exs = lastExceptions;
          Vector dg = new Vector();
          Vector dk = new Vector();
          for (int i=0; i<keys.length; i++) {
            if (exs[i] == null) {dg.add(grps[i]); dk.add(keys[i]);}
          }
          removeMany((String[])dg.toArray(new String[dg.size()]), (String[])dk.toArray(new String[dk.size()]));
          lastExceptions = exs;
        }
        return ret;
      } catch (SQLException ex) {
        throw new CoordServiceException(false, 24, ex.toString());
      }
    }
    //-------------------------------------------------------------------------------------------
    /**
     * @param grps : group values
     * @param keys : key values
     * @return Object[] : selected objects
     */
    private Object[] selectBlock(String[] grps, String[] keys) {
      Object[] ret = new Object[keys.length];

      for (int i=0; i<keys.length; i++) {
        try {
          ret[i] = null;
          selectOneRow(grps[i], keys[i]);
          ResultSet row = select.executeQuery();
          if (row.next()) {
            byte[] inData = row.getBytes(1);
            row.close();
            if (inData != null) {
              ret[i] = bytes2obj(inData);
            }
          }
        } catch (OptionalDataException ex) {
          lastExceptions[i] = new CoordServiceException(false, 17, ex.toString());
        } catch (ClassNotFoundException ex) {
          lastExceptions[i] = new CoordServiceException(false, 16, ex.toString());
        } catch (StreamCorruptedException ex) {
          lastExceptions[i] = new CoordServiceException(false, 15, ex.toString());
        } catch (SQLException ex) {
          lastExceptions[i] = new CoordServiceException(false, 26, ex.toString());
        } catch (IOException ex) {
          lastExceptions[i] = new CoordServiceException(false, 14, ex.toString());
        }
      }
      return ret;
    }
    //-------------------------------------------------------------------------------------------
    /**
     * Internal method to get a complete group of shared objects.
     * Rows that cannot be read or deserialized are skipped; their exceptions become the last exceptions.
     * @param group : group value
     * @return Object[] : retrieved objects
     * @throws SQLException
     */
    private Object[] selectGroup(String group) throws SQLException {
      selectOneGroup(group);
      ResultSet rows = selgrp.executeQuery();
      Vector ret = new Vector();
      Vector exs = new Vector();
      while (rows.next()) {
        try {
          byte[] inData = rows.getBytes(1);
          if (inData != null) {
            ret.add(bytes2obj(inData));
          }
        } catch (OptionalDataException ex) {
          exs.add(new CoordServiceException(false, 17, ex.toString()));
        } catch (ClassNotFoundException ex) {
          exs.add(new CoordServiceException(false, 16, ex.toString()));
        } catch (StreamCorruptedException ex) {
          exs.add(new CoordServiceException(false, 15, ex.toString()));
        } catch (SQLException ex) {
          exs.add(new CoordServiceException(false, 26, ex.toString()));
        } catch (IOException ex) {
          exs.add(new CoordServiceException(false, 14, ex.toString()));
        }
      }
      rows.close();
      lastExceptions = (CoordServiceException[])exs.toArray(new CoordServiceException[exs.size()]);
      return ret.toArray();
    }
    //-------------------------------------------------------------------------------------------
    /**
    * Method to remove all objects with same search key segment 2.
    * Existing objects with same search key are deleted.
    * Removing without storing is the same as deleting persistent store objects.
    * @param group: Collection of objects with same category in common - search key segment 2 (of 3)
    * @throws CoordServiceException: if serious error occurs
    */
    public synchronized void removeGroup(String group) throws CoordServiceException  {
      try {
        prepareDelGrp();
        deleteOneGroup(group);
        delgrp.executeUpdate();
      } catch (SQLException ex) {
        throw new CoordServiceException(false, 27, ex.toString());
      }
    }
    /**
    * Method to remove an arry of objects.
    * Existing objects with same search key are deleted.
    * Removing without storing is the same as deleting persistent store objects.
    * @param group: Collection of objects with same category in common - search key segment 2 (of 3)
    * @param keys: List of keys for all objects to be removed - search key segment 3 (of 3)
    * @return boolean[] components with indicators for successful respective operations
    * @throws CoordServiceException: if serious error occurs
    */
    public synchronized boolean[] removeMany(String group, String[] keys) throws CoordServiceException  {
      String grps[] = new String[keys.length];
      for (int i=0; i<keys.length; i++) {grps[i] = group;}
      return removeMany(grps, keys);
    }
    /**
    * Method to remove an arry of objects.
    * Existing objects with same search key are deleted.
    * Removing without storing is the same as deleting persistent store objects.
    * @param grps: Collection of objects with same category in common - search key segment 2 (of 3)
    * @param keys: List of keys for all objects to be removed - search key segment 3 (of 3)
    * @return boolean[] components with indicators for successful respective operations
    * @throws CoordServiceException: if serious error occurs
    */
    public synchronized boolean[] removeMany(String[] grps, String[] keys) throws CoordServiceException  {
      boolean[] res = new boolean[keys.length];

      try {
        prepareDelete(keys.length);
        for (int i=0; i<keys.length; i++) {
          deleteOneRow(grps[i], keys[i]);
          delete.addBatch();
        }
        int[] ret = delete.executeBatch();
        for (int i=0; i<keys.length; i++) {
          if (ret[i] == Statement.EXECUTE_FAILED) {
            res[i] = false;
          } else {
            res[i] = true;
          }
        }
      } catch (SQLException ex) {
        throw new CoordServiceException(false, 27, ex.toString());
      }
      return res;
    }
    //-------------------------------------------------------------------------------------------
    /**
    * Get the exceptions, that occurred for single elements in the last operation.
    * The array length corresponds to the keys objects length; after getGroup there is one per row that could not be read.
    * If there is no specific exception for the corresponding element, it is null.
    * @return Array of collected exception objects.
    */
    public synchronized CoordServiceException[] getLastExceptions() {
      return lastExceptions;
    }
    /**
    * Method to store a single object.
    * Use the convenience method putMany(String[], String[], Object[]) if you have to store
    * a list of objects (alltogether).
    * @param grp: Category of the object - search key segment 2 (of 3)
    * @param key: Key for the object to be stored - search key segment 3 (of 3)
    * @param obj: Object to be stored
    * @return boolean: flag if the object was stored or not
    * @throws CoordServiceException: if serious error occurs
    * @see #putMany(String[], String[], Object[])
    */
    public synchronized boolean put(String grp, String key, Object obj) throws CoordServiceException {
      String[] grps = new String[1];
      grps[0] = grp;
      String[] keys = new String[1];
      keys[0] = key;
      Object[] objs = new Object[1];
      objs[0] = obj;
      boolean[] ret = putMany(grps, keys, objs);
      return ret[0];
    }
    /**
    * Method to retrieve a single object.
    * The retrieved object is removed from the persistent store only if deleteThen is true.<BR>
    * Use the convenience method getMany(String[], String[], boolean) if you have to retrieve
    * a list of objects (alltogether).
    * @param grp: Category of the object - search key segment 2 (of 3)
    * @param key: Key for the object to be retrieved - search key segment 3 (of 3)
    * @param deleteThen: Immediately remove database entries if this is true - and you are sure that the transaction
    *                    will be committed in any case!
    * @return Object: object retrieved or null if not existing
    * @throws CoordServiceException: if serious error occurs
    * @see #getMany(String[], String[], boolean)
    * @see #remove(String, String)
    */
    public synchronized Object get(String grp, String key, boolean deleteThen) throws CoordServiceException {
      String[] grps = new String[1];
      grps[0] = grp;
      String[] keys = new String[1];
      keys[0] = key;
      Object[] ret = getMany(grps, keys, deleteThen);
      return ret[0];
    }
    /**
    * Method to remove a single object.
    * Use the convenience method removeMany(String[], String[]) if you have to remove
    * a list of objects (alltogether).
    * @param grp: Category of the object - search key segment 2 (of 3)
    * @param key: Key for the object to be removed - search key segment 3 (of 3)
    * @return boolean: flag if the object was removed or not
    * @throws CoordServiceException: if serious error occurs
    * @see #removeMany(String[], String[])
    */
    public synchronized boolean remove(String grp, String key) throws CoordServiceException {
      String[] grps = new String[1];
      grps[0] = grp;
      String[] keys = new String[1];
      keys[0] = key;
      boolean[] ret = removeMany(grps, keys);
      return ret[0];
    }
    /**
     * Get the exception, that occurred in a preceeding single object operation.
     * @return occurred exception, null if no exception occurred
     */
    public synchronized CoordServiceException getLastException() {
      CoordServiceException[] exs = getLastExceptions();
      if (exs == null)  return null;
      return exs[0];
    }
    /**
    * Method to clean up data and close statements.
    * @throws CoordServiceException: if serious error occurs
    */
    public synchronized void dispose() throws CoordServiceException {
      try {
        if (insert != null) {
          insert.close();
          insert = null;
        }
        if (update != null) {
          update.close();
          update = null;
        }
        if (delete != null) {
          delete.close();
          delete = null;
        }
        if (delgrp != null) {
          delgrp.close();
          delgrp = null;
        }
        if (select != null) {
          select.close();
          select = null;
        }
        if (selgrp != null) {
          selgrp.close();
          selgrp = null;
        }
        lastExceptions = null;
      } catch (SQLException ex) {
        throw new CoordServiceException(false, 21, ex.toString());
      }
    }
    //-------------------------------------------------------------------------------------------
    /**
    * Prepare statement for storing objects with same search key.
    * Do not check for exception here, because INSERT may fail!
    * @throws SQLException
    */
    private void prepareInsert(int len) throws SQLException  {
      resetExceptions(len);
      if (insert != null) {
        insert.clearBatch();
        return;
      }
      insert = conn.prepareStatement("INSERT INTO "+owner+".CSSHOBJECTS VALUES (?, ?, ?, ?, ?, ?)");
    }
    /**
    * Prepare statement for updating objects with same search key.
    * @throws SQLException
    */
    private void prepareUpdate(int len) throws SQLException  {
      resetExceptions(len);
      if (update != null) {
        update.clearBatch();
        return;
      }
      update = conn.prepareStatement("UPDATE "+owner+".CSSHOBJECTS SET SHOKEY=?, SHOGROUP=?, SHONAMESPACE=?, SHOMODIFIED=?, SHODATA=? WHERE SHOKEY=? AND SHOGROUP=? AND SHONAMESPACE=?");
    }
    /**
    * Prepare statement for selecting objects with same search key.
    * @throws SQLException
    */
    private void prepareSelect(int len) throws SQLException  {
      resetExceptions(len);
      if (select != null)   return;
      select = conn.prepareStatement("SELECT SHODATA FROM "+owner+".CSSHOBJECTS WHERE SHOKEY=? AND SHOGROUP=? AND SHONAMESPACE=?");
    }
    /**
    * Prepare statement for selecting objects with same group.
    * @throws SQLException
    */
    private void prepareSelGrp() throws SQLException  {
      if (selgrp != null)   return;
      selgrp = conn.prepareStatement("SELECT SHODATA FROM "+owner+".CSSHOBJECTS WHERE SHOGROUP=? AND SHONAMESPACE=?");
    }
    /**
    * Prepare statement for deleting objects with same search key.
    * @throws SQLException
    */
    private void prepareDelete(int len) throws SQLException  {
      resetExceptions(len);
      if (delete != null) {
        delete.clearBatch();
        return;
      }
      delete = conn.prepareStatement("DELETE FROM "+owner+".CSSHOBJECTS WHERE SHOKEY=? AND SHOGROUP=? AND SHONAMESPACE=?");
    }
    /**
    * Prepare statement for deleting a group of objects.
    * @throws SQLException
    */
    private void prepareDelGrp() throws SQLException  {
      if (delgrp != null)   return;
      delgrp = conn.prepareStatement("DELETE FROM "+owner+".CSSHOBJECTS WHERE SHOGROUP=? AND SHONAMESPACE=?");
    }
    //-------------------------------------------------------------------------------------------
    /**
     * Reset Exceptions array to its final length (initialized by batch length) and set nonexisting.
     * @param len: Number of elements
     */
    private void resetExceptions(int len) {
      lastExceptions = new CoordServiceException[len];
      for (int i=0; i<len; i++) {lastExceptions[i] = null;}
    }
  }
  /**
   * Test class
   */
  static class Tester implements Serializable {
    boolean b1 = false;
    TreeSet set = new TreeSet();
    boolean b2 = true;
    String name;

    Tester(String name) {
      this.name = name;
      set.add("2_"+name);
      set.add("4_"+name);
      set.add("1_"+name);
      set.add("3_"+name);
    }
    void print() {
      System.out.println(name);
      System.out.println(b1);
      System.out.println(b2);
      Iterator it = set.iterator();
      while (it.hasNext()) {
        String t = (String)it.next();
        System.out.println(t);
      }
    }
  }
  //********************************************************************************************
  /**
  * Interactive test shell.
  */
  public static void main(String[] args) {
    if (args.length != 4) {
      System.out.println("SharedObjectClient V " + CoordService.getVersion());
      System.out.println("Usage: SharesObjectClient <driver> <DB-URL> <user> <password>");
      return;
    }
    CmdPrompt prm = new CmdPrompt();
    try {
      prompt(prm, args[0], args[1], args[2], args[3]);
    } catch (CoordServiceException e) {
      System.out.println(e.toString());
    } catch (SQLException e) {
      System.out.println(e.toString());
    } catch (ClassNotFoundException e) {
      System.out.println(e.toString());
    }
  }

  private static void prompt(CmdPrompt prm, String driver, String url, String user, String password)
  throws CoordServiceException, SQLException, ClassNotFoundException {
    // connect to given database instance
    Class.forName(driver);
    Connection conn = DriverManager.getConnection(url, user, password);
    // coordination connection is excluded from auto commit usage
    conn.setAutoCommit(false);
    // transaction isolation required by the client
    conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
    // coordination client with its connection
    SharedObjectClient cli = new SharedObjectClient(conn, user);
    ShoClientNS cliNs = null;
    // loop over shell input
    String nameSpace = "";
    String command = "";

    help();
    while(true) {
      prm.prompt();
      if (prm.getArgCount() == 0)  continue;
      command = prm.getNextArg();
      if (command.equals("exit")) {
        conn.close();
        return;
      } else if (command.equals("help")) {
        help();
      } else if(command.equals("namespace")) {
        if (!prm.hasMoreArguments())  continue;
        nameSpace = prm.getNextArg();
        if (cliNs != null)  cliNs.dispose();
        cliNs = cli.getShoClientNS(nameSpace);
        prm.setPrompt("nameSpace="+nameSpace);
      } else if(command.equals("commit")) {
        conn.commit();
      } else if(command.equals("rollback")) {
        conn.rollback();
      } else if(command.equals("delall")) {
        if (cliNs == null) {
          System.out.println("\n"+CSMessages.getMessage(49));
          continue;
        }
        cliNs.removeGroup("CSSHO_TEST");
      } else if(command.equals("put")) {
        if (cliNs == null) {
          System.out.println("\n"+CSMessages.getMessage(49));
          continue;
        }
        int count = prm.getArgCount();
        String keys[] = new String[count];
        Tester objects[] = new Tester[count];
        for (int i=0; i<count; i++) {
          String currKey = prm.getNextArg();
          keys[i] = currKey;
          Tester currT = new Tester(currKey);
          objects[i] = currT;
          currT.print();
        }
        cliNs.putMany("CSSHO_TEST", keys, objects);
      } else if(command.equals("get")) {
        if (cliNs == null) {
          System.out.println("\n"+CSMessages.getMessage(49));
          continue;
        }
        int count = prm.getArgCount();
        String keys[] = new String[count];
        for (int i=0; i<count; i++) {
          String currKey = prm.getNextArg();
          keys[i] = currKey;
        }
        Object[] objects = cliNs.getMany("CSSHO_TEST", keys, false);
        for (int i=0; i<objects.length; i++) {
          Tester obj = (Tester)objects[i];
          if (obj == null) {
            System.out.println(CSMessages.getMessage(54)+" "+keys[i]);
          } else {
            System.out.println(CSMessages.getMessage(55)+" "+keys[i]);
            obj.print();
          }
        }
      } else if(command.equals("getall")) {
        if (cliNs == null) {
          System.out.println("\n"+CSMessages.getMessage(49));
          continue;
        }
        Object[] objects = cliNs.getGroup("CSSHO_TEST", false);
        for (int i=0; i<objects.length; i++) {
          Tester obj = (Tester)objects[i];
          if (obj == null) {
            System.out.println(CSMessages.getMessage(56));
          } else {
            System.out.println(CSMessages.getMessage(57));
            obj.print();
          }
        }
      } else if(command.equals("del")) {
        if (cliNs == null) {
          System.out.println("\n"+CSMessages.getMessage(49));
          continue;
        }
        int count = prm.getArgCount();
        String keys[] = new String[count];
        for (int i=0; i<count; i++) {
          String currKey = prm.getNextArg();
          keys[i] = currKey;
        }
        boolean success[] = cliNs.removeMany("CSSHO_TEST", keys);
        for (int i=0; i<success.length; i++) {
          if (success[i]) {
            System.out.println("Remove "+keys[i]+" ok!");
          } else {
            System.out.println("Remove "+keys[i]+" fail!");
          }
        }
      }
    }
  }

  private static void help() {
    System.out.println(CSMessages.getMessage(44));
    System.out.println(" help");
    System.out.println(" commit");
    System.out.println(" rollback");
    System.out.println(" getall");
    System.out.println(" delall");
    System.out.println(" namespace <nameSpace>");
    System.out.println(" put <key1> [, ... <keyN>]");
    System.out.println(" get <key1> [, ... <keyN>]");
    System.out.println(" del <key1> [, ... <keyN>]");
    System.out.println(" exit");
  }

}
