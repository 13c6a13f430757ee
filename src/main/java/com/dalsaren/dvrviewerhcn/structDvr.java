/*
 * Holds one DVR entry as six strings (name, IP, port, ID, password, default) paired with six ints
 * returned by the matching get*Length methods. The constructor takes the strings first, then the
 * ints in the same order.
 */
package com.dalsaren.dvrviewerhcn;

class structDvr
{
	int nName;
	int nIp;
	int nPort;
	int nID;
	int nPass;
	int nDefault;
	
	String strName;
	String strIp;
	String strPort;
	String strID;
	String strPass;
	String strDefault;
	
	/**
	 * Values are stored as given; nothing checks the ints against the strings.
	 */
	public structDvr(String _strName,String _strIp, String _strPort, String _strID, String _strPass, String _strDefault
			,int _nName, int _nIp, int _nPort, int _nID, int _nPass, int _nDefault)
	{
		strName= _strName;
		strIp = _strIp;
		strPort = _strPort;
		strID = _strID;
		strPass = _strPass;
		strDefault=_strDefault;
		nName= _nName;
		nIp = _nIp;
		nPort = _nPort;
		nID = _nID;
		nPass = _nPass;
		nDefault=_nDefault;
	}
	String getName()
	{
		return strName;
	}
	String getIP()
	{
		return strIp;
	}
	String getPort()
	{
		return strPort;
	}
	String getID()
	{
		return strID;
	}
	String getPass()
	{
		return strPass;
	}
	String getDefault()
	{
		return strDefault;
	}
	int getNameLength()
	{
		return nName;
	}
	int getIPLength()
	{
		return  nIp;
	}
	int getPortLength()
	{
		return nPort;
	}
	int getIDLength()
	{
		return nID;
	}
	int getPassLength()
	{
		return nPass;
	}
	int getDefaultLength()
	{
		return nDefault;
	}
}
