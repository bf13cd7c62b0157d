/*
 * Holds one account's ID, display name, password and two bind flags. Every field is transient, so
 * default serialization writes none of them. writeObject and readObject carry the data in a fixed
 * order: a version int, the ID, the name, the password, then the account and password bind flags.
 * Equality compares only the account ID.
 */
package org.elmetra.account;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class AccountInfo implements Serializable
{
  private static final long serialVersionUID = 0L;
  
  /**
   * Written at the head of every stream; no shown code changes it from 0, and readObject keeps
   * whatever value was stored.
   */
  private transient int     mVersionCode = 0;
  private transient String  mAccountID = "";
  private transient String  mAccountName = "";
  private transient String  mPassword = "";
  private transient boolean mAccountBind = false;
  private transient boolean mPasswordBind = false;
  
  /**
   * Only the ID and password are set here; the name starts empty and both flags start false.
   */
  public AccountInfo(String aAccountID,
                     String aPassword)
  {
    mAccountID = aAccountID;
    mPassword = aPassword;
  }
  
  public void setPassword(String aPassword, boolean aPasswordBind)
  {
    mPassword = aPassword;
    mPasswordBind = aPasswordBind;
  }
  
  public void setAccountName(String aAccountName, boolean aAccountBind)
  {
    mAccountName = aAccountName;
    mAccountBind = aAccountBind;
  }
  
  public String getAccountID()
  {
    return mAccountID;
  }
  
  public String getAccountName()
  {
    return mAccountName;
  }

  public String getPassword()
  {
    return mPassword;
  }
  
  public boolean getAccountBind()
  {
    return mAccountBind;
  }
  
  public boolean getPasswordBind()
  {
    return mPasswordBind;
  }
  
  /**
   * Two instances with the same ID are equal even when the name, password or flags differ.
   * AccountRecord's remove, setAccountBind and updateAccount rely on this to replace an older copy
   * of an account.
   */
  @Override
  public boolean equals(Object o)
  {
      if (this == o)
      {
          return true;
      }
      else if (!(o instanceof AccountInfo))
      {
          return false;
      }
      else
      {
          AccountInfo accountObject = (AccountInfo) o;
          // Needs a non-null ID on this instance, because equals is called on it.
          return this.mAccountID.equals(accountObject.mAccountID);
      }
  }
  
  private void writeObject(ObjectOutputStream aOutStream) throws IOException
  {
      aOutStream.writeInt(mVersionCode);
      aOutStream.writeObject(mAccountID);
      aOutStream.writeObject(mAccountName);
      aOutStream.writeObject(mPassword);
      aOutStream.writeBoolean(mAccountBind);
      aOutStream.writeBoolean(mPasswordBind);
  }
  
  /**
   * Must read fields in exactly the order writeObject writes them. Changing the order on either
   * side makes existing saved files read into the wrong fields.
   */
  private void readObject(ObjectInputStream aInputStream)
          throws IOException, ClassNotFoundException
  {
      this.mVersionCode = aInputStream.readInt();
      this.mAccountID = (String) aInputStream.readObject();
      this.mAccountName = (String) aInputStream.readObject();
      this.mPassword = (String) aInputStream.readObject();
      this.mAccountBind = aInputStream.readBoolean();
      this.mPasswordBind = aInputStream.readBoolean();
  }
}
