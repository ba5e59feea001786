/*
 * Base for the packet objects: holds one type byte, set by the constructor and changeable through
 * setType, plus two static boolean switches shared by all instances.
 */
package com.daltevik.jturbo.packets;

public class PacketFlags
{
	private byte type=0x00;
	public PacketFlags(byte type)
	{
		setType(type);
	}
	public byte getType()
	{
		return type;
	}
	public void setType(byte type)
	{	
		this.type=type;
	}
	public static boolean enabled=false;
	public static boolean flag=false;
	}
