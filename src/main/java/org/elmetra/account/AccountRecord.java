/*
 * Process-wide list of saved accounts with one "bound" account, persisted to a file in a
 * caller-given directory. readAccount loads the list at most once, the other methods change it in
 * memory, and writeAccount saves it. Whenever no account is bound and the list is not empty, the
 * first entry becomes the bound one. Every public method is synchronized, so the list and the bind
 * change together.
 */
package org.elmetra.account;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AccountRecord
{
  private static final String  RECORD_DATABASE = "tb_hzgames_account.tab";
  private static final Logger  msLogger        = LoggerFactory.getLogger(AccountRecord.class);
  /**
   * Created lazily by getInstance; the static synchronized method locks on the class, so only one
   * instance is ever made.
   */
  private static AccountRecord msInstance      = null;
  
  /**
   * setAccountBind moves the bound account to index 0, and lookups return the first match in this
   * order.
   */
  private ArrayList<AccountInfo> mAccountList = new ArrayList<AccountInfo>();
  private AccountInfo            mAccountBind = null;
  /**
   * Set only after a complete successful read.
   */
  private boolean                mAlreadyLoad = false;
  
  private AccountRecord()
  {
  }
  
  public synchronized static AccountRecord getInstance()
  {
    if (msInstance == null)
    {
      msInstance = new AccountRecord();
    }
    
    return msInstance;
  }
  
  /**
   * Falls back to the first entry on demand. Returns null only when nothing is bound and the list
   * is empty.
   */
  public synchronized AccountInfo getAccountBind()
  {
    if ((mAccountBind == null) && !mAccountList.isEmpty())
    {
      mAccountBind = mAccountList.get(0);
    }
    return mAccountBind;
  }
  
  /**
   * Moves the account to the front, and because remove uses ID equality, it replaces an older
   * entry with the same ID. Example: [A, B, C] with B gives [B, A, C], and an unknown D gives [D,
   * A, B, C]. Null unbinds, then binds the first entry if there is one.
   */
  public synchronized AccountInfo setAccountBind(AccountInfo aAccountInfo)
  {
    mAccountBind = aAccountInfo;
    
    mAccountList.remove(mAccountBind);
    
    if (mAccountBind != null)
    {
      mAccountList.add(0, mAccountBind);
    }
    else if ((mAccountBind == null) && !mAccountList.isEmpty())
    {
      mAccountBind = mAccountList.get(0);
    }
    
    return mAccountBind;
  }
  
  public synchronized int getAccountCount()
  {
    return mAccountList.size();
  }
  
  /**
   * Returns null for an index at or past the end of the list.
   */
  public synchronized AccountInfo getAccount(int aIndex)
  {
    AccountInfo tAccountInfo = null;
    if (mAccountList.size() > aIndex)
    {
      tAccountInfo = mAccountList.get(aIndex);
    }
    return tAccountInfo;
  }
  
  public synchronized AccountInfo getAccountById(String aAccountID)
  {
    AccountInfo tAccountInfo;
    for (int i = 0; i < mAccountList.size(); ++i)
    {
      tAccountInfo = mAccountList.get(i);
      if (tAccountInfo.getAccountID().equals(aAccountID))
      {
        return tAccountInfo;
      }
    }
    return null;
  }
  
  public synchronized AccountInfo getAccountByName(String aAccountName)
  {
    AccountInfo tAccountInfo;
    for (int i = 0; i < mAccountList.size(); ++i)
    {
      tAccountInfo = mAccountList.get(i);
      if (tAccountInfo.getAccountName().equals(aAccountName))
      {
        return tAccountInfo;
      }
    }
    return null;
  }
  
  /**
   * Matches either the ID or the name and returns the first hit in list order. If the string is
   * one entry's ID and an earlier entry's name, the earlier entry wins.
   */
  public synchronized AccountInfo findAccount(String aAccountInfo)
  {
    AccountInfo tAccountInfo;
    for (int i = 0; i < mAccountList.size(); ++i)
    {
      tAccountInfo = mAccountList.get(i);
      
      if (tAccountInfo.getAccountID().equals(aAccountInfo) || tAccountInfo.getAccountName().equals(aAccountInfo))
      {
        return tAccountInfo;
      }
    }
    return null;
  }
  
  /**
   * If the removed entry was bound, the bind moves to the new first entry, or to null if the list
   * is now empty.
   */
  public synchronized AccountInfo remove(int aIndex)
  {
    AccountInfo tAccountInfo = null;
    
    if (mAccountList.size() > aIndex)
    {
      tAccountInfo = mAccountList.remove(aIndex);
      
      if ((mAccountBind != null) && mAccountBind.equals(tAccountInfo))
      {
        mAccountBind = null;
      }
      
      if ((mAccountBind == null) && !mAccountList.isEmpty())
      {
        mAccountBind = mAccountList.get(0);
      }
    }
    
    return tAccountInfo;
  }
  
  /**
   * Removes only the first entry whose ID matches; the bind is cleared before removal and then
   * refilled from the front.
   */
  public synchronized void remove(AccountInfo aAccountInfo)
  {
    if ((mAccountBind != null) && mAccountBind.equals(aAccountInfo))
    {
      mAccountBind = null;
    }
    
    mAccountList.remove(aAccountInfo);
    
    if ((mAccountBind == null) && !mAccountList.isEmpty())
    {
      mAccountBind = mAccountList.get(0);
    }
  }
  
  /**
   * Replaces the first entry with the same ID. An unknown account is not added. The bind is
   * swapped too, so both references point to the new object.
   */
  public synchronized void updateAccount(AccountInfo aAccountInfo)
  {
    for (int i = 0; i < mAccountList.size(); ++i)
    {
      if (mAccountList.get(i).equals(aAccountInfo))
      {
        mAccountList.set(i, aAccountInfo);
        break;
      }
    }
    
    if ((mAccountBind != null) && mAccountBind.equals(aAccountInfo))
    {
      mAccountBind = aAccountInfo;
    }
  }
  
  public synchronized void writeAccount(String aDatabasePath)
  {
    FileOutputStream   tOutFileStream = null;
    ObjectOutputStream tOutStream = null;
    try
    {
      // Overwrites any existing file. On failure the error is only logged, and the file may be
      // left partly written.
      tOutFileStream = new FileOutputStream(aDatabasePath + "/" + AccountRecord.RECORD_DATABASE);
      tOutStream = new ObjectOutputStream(tOutFileStream);
      
      // The count comes first so readAccount knows how many objects follow.
      tOutStream.writeInt(mAccountList.size());
      for (AccountInfo tAccountInfo : mAccountList)
      {
        tOutStream.writeObject(tAccountInfo);
      }
    }
    catch (Exception e)
    {
      msLogger.error(AccountRecord.class.getName() + "#writeAccount() error occurred!!!", e);
    }
    finally
    {
      if (tOutStream != null)
      {
        try
        {
          // Closes the object stream before the file stream.
          tOutStream.close();
        }
        catch (Exception e)
        {
          msLogger.debug(AccountRecord.class.getName() + "#writeAccount() error occured!!!", e);
        }
      }
      
      if (tOutFileStream != null)
      {
        try
        {
          tOutFileStream.close();
        }
        catch (Exception e)
        {
          msLogger.debug(AccountRecord.class.getName() + "#writeAccount() error occurred!!!", e);
        }
      }
    }
  }
  
  /**
   * Does nothing once a read has succeeded (mAlreadyLoad), so later calls keep the list in memory.
   * A missing or unreadable file is logged and leaves the current list unchanged.
   */
  public synchronized void readAccount(String aDatabasePath)
  {
    if (!mAlreadyLoad)
    {
        FileInputStream   tInFileStream = null;
        ObjectInputStream tInputStream = null;
        try
        {
            ArrayList<AccountInfo> tAccountList = new ArrayList<AccountInfo>();
            tInFileStream = new FileInputStream(aDatabasePath + "/" + AccountRecord.RECORD_DATABASE);
            tInputStream = new ObjectInputStream(tInFileStream);
      
            int tCount = tInputStream.readInt();
            for (int i = 0; i < tCount; ++i)
            {
                AccountInfo tAccountInfo = (AccountInfo)tInputStream.readObject();
                tAccountList.add(tAccountInfo);
            }
            
            // The list is swapped in only after every entry has been read, so a failure partway
            // leaves the old list. mAccountBind is not touched here.
            mAccountList = tAccountList;
            mAlreadyLoad = true;
        }
        catch (Exception e)
        {
            msLogger.error(AccountRecord.class.getName() + "#readAccount() error occurred!!!", e);
        }
        finally
        {
            if (tInputStream != null)
            {
                try
                {
                    tInputStream.close();
                }
                catch (Exception e)
                {
                    msLogger.debug(AccountRecord.class.getName() + "#readAccount() error occurred!!!", e);
                }
            }
            
            if (tInFileStream != null)
            {
                try
                {
                    tInFileStream.close();
                }
                catch (Exception e)
                {
                    msLogger.debug(AccountRecord.class.getName() + "#readAccount() error occurred!!!", e);
                }
            }
        }
    }
  }
}
