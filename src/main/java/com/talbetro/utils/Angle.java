/*
 * Gives the signed turn in degrees between two headings, within (-180, 180]; for example, from 350
 * to 10 gives 20.
 */
package com.talbetro.utils;

public class Angle 
{
	public static final float rotation(float from, float to)
	{
		float rotation = normalize(to-from);
        if(rotation > 180)
        { 
        	rotation -= 360.0f;
		}
        return rotation;
	}
	
	public static float normalize(float angle)
	{
		while(angle < 0)
		{
			angle += 360.0f;
		}
		while(angle > 360)
		{
			angle -= 360;
		}
		return angle;
	}

}
