/*
 * Answers bus lookups from asset properties files: bus_legend maps short route names to full
 * names, and bus_icons maps short names to drawable names. Every call reopens and reparses its
 * files. setContext must be called first, and setPackageName as well before resolving icon IDs.
 */
package com.dorlarel.qride.util;

import android.content.Context;
import android.util.Log;

import com.dorlarel.qride.data.BannerAd;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class BusUtils {

	private static  Context mContext;
	private static String mPackageName;
	
	public static void setContext(Context context){
		mContext = context;
	}
	
	public static Context getContext(){
		return mContext;
	}

	public static void setPackageName(String packageName){
		BusUtils.mPackageName = packageName;
	}
	
	public static String getPackageName(){
		return mPackageName;
	}

	
	public static String retrieveIconNameFromKey(String lookupKey){
		try (InputStream rawResource = mContext.getResources().getAssets().open("bus_icons.properties")) {
			Properties properties = new Properties();
			properties.load(rawResource);
			// Returns null when the key is absent, but an empty string when the file cannot be
			// read.
			return properties.getProperty(lookupKey);
		} catch (IOException e){
			Log.e("IOE", "Error looking up icon for key.");
		} catch (Exception e){
			Log.e("Exception", e.toString());
		}
		return "";
		
	}
	
	public static ArrayList<String> retrieveBusNames(){
		ArrayList<String> allBusNames;
		try (InputStream rawResource = mContext.getResources().getAssets().open("bus_legend.properties")) {
			Properties properties = new Properties();
			properties.load(rawResource);
			allBusNames = new ArrayList<String>();
			java.util.Set<Object> keys = properties.keySet();
			for (Object shortBusName : keys){
				allBusNames.add(shortBusName.toString());
			}
			// Natural string order is case-sensitive and compares character by character, so 10
			// sorts before 2.
			Collections.sort(allBusNames);
		} catch (Exception e){
			// On failure this returns null rather than an empty list, so callers must check for
			// null.
			allBusNames = null;
			Log.e("Exception", e.toString());
		}
		
		return allBusNames;
	}
	
	public static String retrieveFullRouteNameFromShortRouteName(String shortRouteName){
		try (InputStream rawResource = mContext.getResources().getAssets().open("bus_legend.properties")) {
			Properties properties = new Properties();
			properties.load(rawResource);
			java.util.Set<Object> keys = properties.keySet();
			for (Object shortBusName : keys){
				// Needs an exact, case-sensitive match. Returns null both when no key matches and
				// when the file cannot be read.
				if (shortBusName.toString().equals(shortRouteName)){
					return properties.getProperty((String) shortBusName);
				}
			}
		} catch (Exception e){
			Log.e("Exception", e.toString());
		}
		
		return null;
	}

	public static HashMap<String, Integer> retrieveBusFullNamesAndIconResourceIds() {
		HashMap<String, Integer> retMap = new HashMap<String, Integer>();
		try (InputStream rawResource = mContext.getResources().getAssets().open("bus_legend.properties")) {
			Properties busLegendProperties = new Properties();
			busLegendProperties.load(rawResource);
			
			Properties busIconProperties = new Properties();
			// The inner try closes the icon stream as soon as it is loaded. An error while opening
			// it is still caught by the outer handlers.
			try (InputStream rawBusIconResource = mContext.getResources().getAssets().open("bus_icons.properties")) {
				busIconProperties.load(rawBusIconResource);
			}
			
			for (Map.Entry<Object, Object> bus : busLegendProperties.entrySet()) {
				//Key = Short name, Value = Full name
				String busShortName = (String)bus.getKey();
				String busFullName = (String)bus.getValue();
				// The map is keyed by full name, so if two buses share a full name only the last
				// one iterated is kept. getIdentifier returns 0 when no drawable of that name
				// exists in the package.
				String busResourceName = busIconProperties.getProperty(busShortName);
				int resourceId = mContext.getResources().getIdentifier(busResourceName, "drawable", getPackageName());
				retMap.put(busFullName, resourceId);
			}
			
		} catch (IOException e){
			Log.e("IOE", "Error looking up icon for key.");
		} catch (Exception e){
			Log.e("Exception", e.toString());
		}
		return retMap;
	}
	
	public static ArrayList<BannerAd> retrieveBannerAds(){
		ArrayList<BannerAd> allBannerAds;
		try (InputStream rawResource = mContext.getResources().getAssets().open("banner_ad.properties")) {
			Properties properties = new Properties();
			properties.load(rawResource);
			allBannerAds = new ArrayList<BannerAd>();
			for (Map.Entry<Object, Object> ad : properties.entrySet()) {
				// The property value goes in as the second argument and the key as the third. On
				// any failure the whole result is null.
				allBannerAds.add(new BannerAd(mContext, (String)ad.getValue(), (String)ad.getKey()));
			}
		} catch (Exception e){
			allBannerAds = null;
			Log.e("Exception", e.toString());
		}
		
		return allBannerAds;
	}
	
}
