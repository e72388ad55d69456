/*
 * Hands out MiniSpace handles, each bound to one non-empty name space and a per-handle generated
 * ID, which check their arguments and forward write, read, take, remove, contains, keys, spaces
 * and ping calls to a ClientAdapter. SpaceEntry objects become bytes through Java serialization on
 * the way in and are rebuilt from the returned bytes on the way out, while the Raw methods pass
 * bytes through untouched. A timeout of -2 is replaced by a static default set through
 * setDefaultAcquireTimeout. After dispose the handle's operations throw. main loads a property
 * file, starts CoordService, runs an interactive command loop holding at most one current space,
 * and shuts CoordService down at the end.
 */
package com.sap.b1i.coordservice;

import com.sap.b1i.utilities.CmdPrompt;
import com.sap.b1i.utilities.PseudoGUID;
import com.sap.b1i.utilities.UtilException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;

public class MiniSpaceClient
  {
  
  /**
   * Name space the prompt's ping and spaces commands open a temporary handle on when no space is
   * selected; that handle is disposed right after the command.
   */
  private static final String SPACECLTOPS_NSPREFIX = "com.sap.b1i.cos:spc:spcltops";
  
  /**
   * Substituted wherever a caller passes -2 as timeout; it is static and read at each call, so a
   * change applies to every handle, existing ones included, and it stays 0 until
   * setDefaultAcquireTimeout is called.
   */
  private static int acDefTo = 0;
  
  public static class MiniSpace
    {
    
    /**
     * Every remote call goes through this adapter; dispose sets it to null, so the disposed check
     * at the top of each operation keeps later calls from dereferencing it.
     */
    private ClientAdapter cli     = null;
        
    private boolean disposed      = false;
    private final String  nameSpace;
    /**
     * Sent with write, read, take, remove and dispose together with the name space, identifying
     * this handle apart from other handles on the same name space.
     */
    private final String  objID     = PseudoGUID.getPseudoGUIDSequenceKey();
    
    
    /**
     * Reached only through getSpace, which has already rejected a null or empty name space;
     * creating the adapter may throw, in which case no handle is returned.
     */
    private MiniSpace(String nameSpace) throws CoordServiceException
      {
      super();
      this.nameSpace = nameSpace;
      cli = new ClientAdapter();      
      }
    
    
    public String getNameSpace()
      {
      return nameSpace;
      }
    
    
    // serializes the entry and writes it
    public boolean write(String key, int timeout, SpaceEntry entry)
      throws CoordServiceException
      {
      // Checked before serializing because a serialized null reads back as null, which read and
      // take return for a missing key as well.
      if(entry == null)
        throw new CoordServiceException(false, 18);
      return writeRaw(key, timeout, mkData(entry));
      }
    
    
    /**
     * Checks run in order: disposal (code 19), then null or empty key (17), then null data (18);
     * only after all pass is the -2 default substituted and the adapter called.
     */
    synchronized public boolean writeRaw(String key, int timeout, byte[] data)
        throws CoordServiceException
      {
      if(disposed)
        throw new CoordServiceException(false, 19);
      if(key == null)
        throw new CoordServiceException(false, 17);
      if(key.length() == 0)
        throw new CoordServiceException(false, 17);
      if(data == null)
        throw new CoordServiceException(false, 18);
      
      // -2 selects the default acquire timeout
      if(timeout == -2)
        timeout = acDefTo;
      
      return cli.MSP_write(nameSpace, objID, key, timeout, data);
      }
    
    /**
     * Any null the adapter returns stays null through mkEntry, so callers must treat null as "not
     * found"; forUpdate is passed through unchanged.
     */
    public SpaceEntry read(String key, int timeout, boolean forUpdate)
      throws CoordServiceException
      {
      return mkEntry(readRaw(key, timeout, forUpdate));
      }
    
    
    synchronized public byte[] readRaw(String key, int timeout, boolean forUpdate)
        throws CoordServiceException
      {
      if(disposed)
        throw new CoordServiceException(false, 19);
      if(key == null)
        throw new CoordServiceException(false, 17);
      if(key.length() == 0)
        throw new CoordServiceException(false, 17);
      
      if(timeout == -2)
        timeout = acDefTo;
      return cli.MSP_read(nameSpace, objID, key, timeout, forUpdate);
      }
    
    /**
     * Same null handling as read: a missing key yields null rather than an exception.
     */
    public SpaceEntry take(String key, int timeout)
      throws CoordServiceException
      {
      return mkEntry(takeRaw(key, timeout));
      }
    
    
    synchronized public byte[] takeRaw(String key, int timeout)
        throws CoordServiceException
      {
      if(disposed)
        throw new CoordServiceException(false, 19);
      if(key == null)
        throw new CoordServiceException(false, 17);
      if(key.length() == 0)
        throw new CoordServiceException(false, 17);
      
      if(timeout == -2)
        timeout = acDefTo;
      return cli.MSP_take(nameSpace, objID, key, timeout);
      }
    
    
    /**
     * Unlike write, read and take, no bytes are exchanged; the adapter's boolean is returned as
     * is.
     */
    synchronized public boolean remove(String key, int timeout)
      throws CoordServiceException
      {
      if(disposed)
        throw new CoordServiceException(false, 19);
      if(key == null)
        throw new CoordServiceException(false, 17);
      if(key.length() == 0)
        throw new CoordServiceException(false, 17);
      
      if(timeout == -2)
        timeout = acDefTo;
      
      return cli.MSP_remove(nameSpace, objID, key, timeout);
      }
    
    
    /**
     * Takes no timeout and sends no handle ID, only the name space and key.
     */
    synchronized public boolean contains(String key)
      throws CoordServiceException
      {
      if(disposed)
        throw new CoordServiceException(false, 19);
      if(key == null)
        throw new CoordServiceException(false, 17);
      if(key.length() == 0)
        throw new CoordServiceException(false, 17);
      
      return cli.MSP_contains(nameSpace, key);
      }
    
    
    synchronized public String[] keys()
      throws CoordServiceException
      {
      if(disposed)
        throw new CoordServiceException(false, 19);
      
      return cli.MSP_keys(nameSpace);
      }
    
    
    /**
     * Lists name spaces known to the server, so any valid handle works; the prompt uses a
     * temporary handle when none is selected.
     */
    synchronized public String[] spaces()
      throws CoordServiceException
      {
      if(disposed)
        throw new CoordServiceException(false, 19);

      return cli.MSP_spaces();
      }
    
    
    synchronized private boolean purge(int timeout)
      throws CoordServiceException
      {
      if(disposed)
        throw new CoordServiceException(false, 19);
      
      if(timeout == -2)
        timeout = acDefTo;
      
      return false;
      }
    
    
    /**
     * Safe to call repeatedly; the flag is set only after MSP_dispose returns, so if that call
     * throws the handle stays open and dispose can be retried.
     */
    synchronized public void dispose()
      throws CoordServiceException
      {
      if(disposed)
        return;
      cli.MSP_dispose(nameSpace, objID);
      cli = null;
      disposed = true;
      }
    
    
    /**
     * Lets a handle dropped without dispose still send MSP_dispose when collected; an exception
     * here has nowhere to go, so it is swallowed.
     */
    @Override
    public void finalize()
      {
      try
        {
        dispose();
        }
      catch(CoordServiceException ex)
        {
        // ignored, nothing can be done during finalization
        }
      }
    
    synchronized public boolean Ping()
      throws CoordServiceException
      {
      // Reports disposal with code 2 rather than the code 19 the other operations use.
      if(disposed)
        throw new CoordServiceException(false, 2);
      return cli.MSP_ping();
      }
    
    
    /**
     * Closing the object stream flushes its buffer into bos before toByteArray is read; an
     * IOException, such as one for an entry that cannot be serialized, is wrapped.
     */
    private byte[] mkData(SpaceEntry entry) throws CoordServiceException
      {
      try
        {
        ByteArrayOutputStream   bos = new ByteArrayOutputStream();
        ObjectOutputStream      oos = new ObjectOutputStream(bos);
        oos.writeObject(entry);
        oos.close();
        bos.close();
        return bos.toByteArray();
        }
      catch(IOException ex)
        {
        throw new CoordServiceException(false, ex);
        }
      }
    
    /**
     * A class missing on this side surfaces as ClassNotFoundException, wrapped like I/O errors so
     * callers see only CoordServiceException.
     */
    private SpaceEntry mkEntry(byte[] data) throws CoordServiceException
      {
      try
        {
        if(data == null)
          return null;
        
        ByteArrayInputStream    bis = new ByteArrayInputStream(data);
        ObjectInputStream       ois = new ObjectInputStream(bis);
        SpaceEntry  entry = (SpaceEntry)ois.readObject();
        ois.close();
        bis.close();
        
        return entry;
        }
      catch(ClassNotFoundException ex)
        {
        throw new CoordServiceException(false, ex);
        }
      catch(IOException ex)
        {
        throw new CoordServiceException(false, ex);
        }
      }
    
    }
  
  
  
  private MiniSpaceClient()
    {
    super();
    }
  
  
  /**
   * Only way to obtain a MiniSpace; null and empty name spaces both fail with code 16.
   */
  public static MiniSpace getSpace(String nameSpace)
    throws CoordServiceException
    {
    if(nameSpace == null)
      throw new CoordServiceException(false, 16);
    if(nameSpace.length() == 0)
      throw new CoordServiceException(false, 16);
    return new MiniSpace(nameSpace);
    }
  
  
  static void setDefaultAcquireTimeout(int seconds)
    {
    acDefTo = seconds;
    }

  
  
  /**
   * Exactly one argument, the property file, is required; otherwise the version and usage are
   * printed and nothing is started.
   */
  public static void main(String[] args)
    {
    if(args.length != 1)
      {
      System.out.println("MiniSpaceClient " + CoordService.getVersion());
      System.out.println("Usage: MiniSpaceClient <property-file>");
      return;
      }
    
    CmdPrompt prm = new CmdPrompt();
    
    try
      {
      COSProperties prop = new COSProperties(args[0]);
      // CoordService is started before the prompt opens any space; the finally block shuts it down
      // even when loading the properties or the prompt fails.
      CoordService.operate(prop, true);
      prompt(prm);
      }
    catch(UtilException e)
      {
      System.out.println(e.toString());
      }
    catch(CoordServiceException e)
      {
      System.out.println(e.toString());
      }
    finally
      {
      try
        {
        CoordService.shutdown();
        }
      catch(CoordServiceException e)
        {
        System.out.println(e.toString());
        }
      }
    }

  /**
   * Keeps one current space in sp; commands that need a space or a key quietly return to the
   * prompt when either is missing.
   */
  private static void prompt(CmdPrompt pro)
    throws CoordServiceException
    {
    System.out.println("MiniSpaceClient " + CoordService.getVersion());
    help();
    
    MiniSpace   sp = null;
            
    String command = "";
            
    while(true)
      {
      try
        {
        pro.prompt();
        if(!pro.hasMoreArguments())
          continue;
        command = pro.getNextArg();
        // Disposes the current space and shuts the adapter down before asking for confirmation;
        // only the answer "yes" leaves the loop, any other answer returns to the prompt.
        if(command.equals("exit"))
          {
          if(sp != null)
            sp.dispose();
          sp = null;
          ClientAdapter.shutdown();
          System.out.println("\n\n" + CSMessages.getMessage(34));
          pro.setPrompt(CSMessages.getMessage(45));
          command = pro.getCmd();
          pro.setPrompt("");
          if(command.equals("yes"))
            break;
          }
        else
        if(command.equals("help"))
          { help(); }
        else
        if(command.equals("space"))
          {
          if(!pro.hasMoreArguments())
            continue;
          String nameSpace = pro.getNextArg();
          // The old handle is disposed before switching, so at most one handle stays open.
          if(sp != null)
            sp.dispose();
          sp = null;
          sp = MiniSpaceClient.getSpace(nameSpace);
          pro.setPrompt("nameSpace=" + nameSpace);
          }
        else
        if(command.equals("ping"))
          {    
          // Marks a handle opened just for this command, so the finally block disposes only that
          // one and never a space the user selected.
          boolean tmp = false;
          if(sp == null)
            {
            sp = MiniSpaceClient.getSpace(SPACECLTOPS_NSPREFIX);
            tmp = true;
            }
          try
            {
            boolean ret = sp.Ping();
            System.out.println(ret ? "Server there!" : "Server absent!");
            }
          finally
            {
            if(tmp)
              {
              // sp is cleared before dispose so that, even if dispose throws, the loop does not
              // keep a reference to the temporary handle.
              MiniSpace tmpSp = sp;
              sp = null;
              tmpSp.dispose();
              }
            }
          }
        else
        if(command.equals("spaces"))
          {    
          boolean tmp = false;
          if(sp == null)
            {
            sp = MiniSpaceClient.getSpace(SPACECLTOPS_NSPREFIX);
            tmp = true;
            }
          try
            {
            String[] ret = sp.spaces();
            for(int i = 0; i < ret.length; i++)
              System.out.println(ret[i]);
            }
          finally
            {
            if(tmp)
              {
              MiniSpace tmpSp = sp;
              sp = null;
              tmpSp.dispose();
              }
            }
          }
        else
        if(command.equals("keys"))
          {    
          if(sp == null)
            continue;
          String[] ret = sp.keys();
          for(int i = 0; i < ret.length; i++)
            System.out.println(ret[i]);
          }
        else
        if(command.equals("contains"))
          {    
          if(sp == null)
            continue;
          if(!pro.hasMoreArguments())
            continue;
          String key = pro.getNextArg();
          boolean ret = sp.contains(key);
          System.out.println("Contains " + key + ": " + ret);
          }
        else
        if(command.equals("remove"))
          {    
          if(sp == null)
            continue;
          if(!pro.hasMoreArguments())
            continue;
          String key = pro.getNextArg();
          boolean ret = sp.remove(key, -2);
          System.out.println("Removal ok: " + ret);
          }
        else
        if(command.equals("write"))
          {    
          if(sp == null)
            continue;
          if(!pro.hasMoreArguments())
            continue;
          String key = pro.getNextArg();
          if(!pro.hasMoreArguments())
            continue;
          String data = pro.getNextArg();
          
          // Its toString is what read, r4u and take print for an entry written through this
          // command.
          class MyEntry implements SpaceEntry
            {
            private String key;
            private String data;
            MyEntry(String key, String data)
              {
              super();
              this.key  = key;
              this.data = data;
              }
            
            @Override
            public String toString()
              {
              return "K: " + key + ", D: " + data;
              }
            }
          
          MyEntry entry = new MyEntry(key, data);
          // -2 picks the default acquire timeout, as do the other timed commands below.
          boolean ret = sp.write(key, -2, entry);
          System.out.println("write ok: " + ret);
          }
        else
        if(command.equals("read"))
          {    
          if(sp == null)
            continue;
          if(!pro.hasMoreArguments())
            continue;
          String key = pro.getNextArg();
          SpaceEntry ret = sp.read(key, -2, false);
          if(ret != null)
            System.out.println(ret);
          else
            System.out.println("Not Found!");
          }
        else
        if(command.equals("r4u"))
          {    
          if(sp == null)
            continue;
          if(!pro.hasMoreArguments())
            continue;
          String key = pro.getNextArg();
          // Same as read but with forUpdate set to true.
          SpaceEntry ret = sp.read(key, -2, true);
          if(ret != null)
            System.out.println(ret);
          else
            System.out.println("Not Found!");
          }
        else
        if(command.equals("take"))
          {    
          if(sp == null)
            continue;
          if(!pro.hasMoreArguments())
            continue;
          String key = pro.getNextArg();
          SpaceEntry ret = sp.take(key, -2);
          if(ret != null)
            System.out.println(ret);
          else
            System.out.println("Not Found!");
          }
        }
      catch(CoordServiceException ex)
        {
        System.out.println(ex.toString());
        }
      }
    }
  
  
  /**
   * Decodes the bytes as UTF-8; the charset is always present, so the catch branch only turns the
   * checked exception into a string.
   */
  private static String stringify(byte[] data)
    {
    try
      {
      return new String(data, "UTF-8");
      }
    catch(UnsupportedEncodingException ex)
      {
      return ex.toString();
      }
    }
  
  
  private static void help()
    {
    System.out.println(" help");
    System.out.println(" space <nameSpace>");
    System.out.println(" spaces");
    System.out.println(" keys");
    System.out.println(" contains <key>");
    System.out.println(" ping");
    System.out.println(" write <key> <data>");
    System.out.println(" take <key>");
    System.out.println(" read <key>");
    System.out.println(" r4u <key>");
    System.out.println(" remove <key>");
    System.out.println(" exit");
    }
  
  } // MiniSpaceClient
