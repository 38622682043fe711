/*
 * Holds four strings (id, version, data, phone) that the SQLite contact stores build from a table
 * row; the fields are package-private, so code in this package can also read them directly.
 */
package com.melrenia.storage;

public class ContactMapPair
{
    String id = null;
    String version = null;
    String data = null;
    String phone = null;
    
    public ContactMapPair()
    {
    }
    
    /**
     * The name store passes null for phone and puts its name column into data; the phone store
     * puts its cid column there.
     */
    public ContactMapPair(String _id, String _version, String _data, String phone)
    {
        id = _id;
        version= _version;
        data = _data;
        this.phone = phone;
    }
    

    public void setId(String _id)
    {
        id = _id;
    }
    
    public void setVerion(String _version)
    {
        version = _version;
    }
    
    public void setData( String data)
    {
        this.data = data;
    }

    public void setPhone( String phone)
    {
        this.phone = phone;
    }
    
    public String getId()
    {
        return id;
    }
    
    public String getVersion()
    {
        return version;
    }
    
    public String getData()
    {
       return data;
    }
    
    public String getPhone()
    {
        return phone;
    }



} /* end class ContactMapPair */
