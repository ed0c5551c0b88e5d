package org.quamenex.ft;

/**
 * Settings of one file transfer.
 */
public class FTConfig
{
	/**
	 * False, the default, means PUT: from this PC to the host.
	 */
	private boolean receive;
	/**
	 * Put into the IND$FILE command as given, after GET or PUT.
	 */
	private String hostFile = "";
	private boolean ascii = true;
	private boolean crFlag = true;
	private boolean remapFlag = true;
	private boolean append;
	/**
	 * There is no setter, so every FTConfig reports 4096.
	 */
	private int dftBufferSize = 4096;

	/**
	 * @return Whether the file goes from the host to this PC (IND$FILE GET).
	 */
	public boolean isReceive()
	{
		return this.receive;
	}

	public void setReceive(boolean receive)
	{
		this.receive = receive;
	}

	public String getHostFile()
	{
		return this.hostFile;
	}

	public void setHostFile(String hostFile)
	{
		this.hostFile = hostFile;
	}

	/**
	 * @return Whether the host converts between ASCII and EBCDIC.
	 */
	public boolean isAscii()
	{
		return this.ascii;
	}

	public void setAscii(boolean ascii)
	{
		this.ascii = ascii;
	}

	/**
	 * @return Whether records end with CR LF.
	 */
	public boolean isCrFlag()
	{
		return this.crFlag;
	}

	public void setCrFlag(boolean crFlag)
	{
		this.crFlag = crFlag;
	}

	/**
	 * @return Whether text is remapped between the host's ASCII and this PC.
	 */
	public boolean isRemapFlag()
	{
		return this.remapFlag;
	}

	public void setRemapFlag(boolean remapFlag)
	{
		this.remapFlag = remapFlag;
	}

	/**
	 * When set, APPEND is added to the IND$FILE command.
	 */
	public boolean isAppend()
	{
		return this.append;
	}

	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public int getDftBufferSize()
	{
		return this.dftBufferSize;
	}
}
