package com.talbetro.utils;

public class Orientation
{
	private float		pAzimuth;
	private float		pPitch; 
	private float		pRoll;
	
	/**
	 * sets the orientation from azimuth, pitch and roll, rounded
	 */
	public void setFromSensors(float sensors[])
	{
		pAzimuth=Math.round(sensors[0]);
		pPitch=Math.round(sensors[1]);
		pRoll=Math.round(sensors[2]);
	}
	
	/*!
	 * \brief get the azimuth coordinate
	 */
	public float getAzimuth()
	{
		return pAzimuth;
	}
	/*!
	 * \brief get the Pitch coordinate
	 */
	public float getPitch()
	{
		return pPitch;
	}
	/*!
	 * \brief get the roll coordinate
	 */
	public float getRoll()
	{
		return pRoll;
	}
}
