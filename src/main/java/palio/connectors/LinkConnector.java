/*
 * Connector that stands for another connector of the same instance, named by the part of its URL
 * after the seventh character.
 */
package palio.connectors;

import java.util.Properties;

import palio.PalioException;

/** A connector that links to another one
 */
public class LinkConnector extends Connector
{
	protected String target;
	protected Connector connector;

	protected static boolean acceptsURL(String URL)
	{
		// Any URL starting with "link" is accepted.
		return URL.startsWith("link");
	}

	public LinkConnector(String URL, Properties properties)
	{
		super(URL, properties);
		this.target = URL.substring(7);
	}
	
	
	public void init()
	{
		connector = instance.getConnector(target);
	}

	
	public void close()
	{
		connector = null;
	}
	
	
	/**
	 * Throws NullPointerException if called before init or after close.
	 */
	public void refresh() throws PalioException
	{
		connector.refresh();
	}
	
	
	/**
	 * Looks the target up again after close or before init, with double-checked locking. The
	 * target's own getConnector is returned, so chains of links reach the final connector.
	 */
	public Connector getConnector()
	{
		if(connector == null)
		{
			synchronized(this)
			{
				if(connector == null)
				{
					connector = instance.getConnector(target);
				}
			}
		}
		return connector.getConnector();
	}
	
	
	public PalioConnectable getAsPalioConnector()
	{
		return (PalioConnectable)getConnector();
	}
	
	
	public Object[] getInfo()
	{
		Object[] info = super.getInfo();
		// Slot 2 of the parent's info array is replaced with the target name.
		info[2] = target;
		return info;
	}
	
	
	public String info()
	{
		StringBuilder s = new StringBuilder(128);
		info(s);
		s.append("<td>&nbsp;</td>");
		return s.toString();
	}

	
	protected void info(StringBuilder s)
	{
		super.info(s);
		s.append("<td>&nbsp;Link: ").append(target).append("&nbsp;</td>");
	}
}
