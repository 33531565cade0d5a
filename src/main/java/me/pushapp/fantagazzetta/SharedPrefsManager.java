/*
 * Wraps the app's default SharedPreferences in a lazily created singleton that stores and reads
 * String, Integer, Boolean and Long values by key. getInstance must run before the other methods,
 * since it is what sets the shared prefs field. Writes go through commit, so they finish before
 * the method returns.
 */
package me.pushapp.fantagazzetta;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class SharedPrefsManager {
	private static SharedPreferences prefs;
	private static SharedPrefsManager self;
	
	public static final String SHARED_MANAGER = "SHARED MANAGER";
	
	//keys
	public static final String KEY_LAST_TIME_SHOW = "LASTTIMESHOW";
	public static final String KEY_OGURY_FIRST_TIME = "OGURYFIRSTTIME";
	
	/**
	 * Only the first call's Context is used; later calls return the same instance with the
	 * preferences already bound.
	 */
	public static SharedPrefsManager getInstance(Context c)
	{
		if(self==null){
			self = new SharedPrefsManager();
			prefs = PreferenceManager.getDefaultSharedPreferences(c);
		}
		return self;
	}
	
	public void saveValue(String name, Object obj)
	{
		try {
			SharedPreferences.Editor ed = prefs.edit();
			
			// The type is matched by exact class, so any other type matches no branch and the
			// commit writes nothing; a null obj throws inside getClass and ends in the catch with
			// nothing written.
			if (obj.getClass()==String.class)
				ed.putString(name, (String)obj);
			else if (obj.getClass() == Integer.class)
				ed.putInt(name, (Integer)obj);
			else if (obj.getClass() == Boolean.class)
				ed.putBoolean(name, (Boolean)obj);
			else if (obj.getClass() == Long.class)
				ed.putLong(name, (Long)obj);
			ed.commit();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(SHARED_MANAGER, "errore scrittura shared manager, e:"+e.getMessage());
		}
	}
	
	/**
	 * Returns null for an unsupported class, and for a missing key the defaults null, 0, false or
	 * 0L, so a missing number reads the same as a stored zero.
	 */
	public Object getValFromPrefs(String name, Class<?> classname)
	{
		Object o = null;
		if(classname==String.class)
			o= prefs.getString(name, null);
		else if(classname == Integer.class)
			o = prefs.getInt(name, 0);
		else if(classname == Boolean.class)
			o = prefs.getBoolean(name, false);
		else if(classname == Long.class)
			o = prefs.getLong(name,0);
		return o;
	}
	
	public void remove(String name)
	{
		SharedPreferences.Editor ed = prefs.edit();
		ed.remove(name);
		ed.commit();
	}
}
