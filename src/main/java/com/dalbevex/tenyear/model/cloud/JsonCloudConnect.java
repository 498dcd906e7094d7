/*
 * Keeps cloud data pushed in from outside in memory and answers path-style file queries from it,
 * so version and record content can be read without fetching. pushRemoteData stores one JSON array
 * per command, pushVersion copies version strings by key, and clearData empties both maps. The
 * need... predicates decide by path suffix whether an operation still goes to the real store;
 * while no data has been pushed they all return true.
 */
package com.dalbevex.tenyear.model.cloud;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonCloudConnect {
	/**
	 * The no-argument constructor binds each handler to the looper of the constructing thread,
	 * which must have one.
	 */
	protected Handler syncThreadHandler = new Handler();
	protected Handler uiHandler = new Handler();
	
	/**
	 * Keyed by command; a second push for the same command replaces the earlier array.
	 */
	private Map<String, JSONArray> alldata = new HashMap<String, JSONArray>();
	/**
	 * Values come from optString, so they are never null, which Hashtable would reject.
	 */
	private Map<String, String> version = new Hashtable<String, String>();
	protected JsonCloudConnect(){
	}
	
	public void pushRemoteData(JSONArray data,String jsonCmd){
		alldata.put(jsonCmd, data);
	}
	
	public void pushVersion(JSONObject versionJSONObject){
		Iterator<String> it = versionJSONObject.keys();
		while(it.hasNext()){
			String propertyName = it.next();
			version.put(propertyName, versionJSONObject.optString(propertyName));
		}
	}
	
	public void clearData(){
		alldata.clear();
		version.clear();
	}
	

	
	protected String getFileContentWithPath(String path){
		// For "a/Diary/version.json" the command is "Diary"; with no version pushed for it the
		// result is null.
		if(path.endsWith("version.json")){
			String[] arr = path.split("/");
			String cmd = arr[arr.length - 2];
			return version.get(cmd);
		}else if(path.endsWith("photo_lastupdate.json")){
			return null;
		}else if(path.endsWith("info.json")){
			return null;
		}else{
			// the command is the fourth segment from the end, the file name holds the version
			String[] arr = path.split("/");
			String cmd = arr[arr.length - 4];
			// For "a/Diary/b/c/3.json" this gives command "Diary" and version "3", the text before
			// the first dot.
			String fileVersion = arr[arr.length-1].split("\\.")[0];
			JSONArray arrays= alldata.get(cmd);
			if(arrays != null){
				// Scanning from the end means the last entry with a matching version wins; it is
				// returned wrapped in a new one-element array.
				for(int i = arrays.length()-1;i>=0;i--){
					JSONObject object = arrays.optJSONObject(i);
					String v = object.optString("version");
					if(fileVersion.equals(v)){
						return new JSONArray().put(object).toString();
					}
				}
			}
			return null;
		}
	}
	
	protected boolean needGetFileDataWithPath(String path){
		// Once data has been pushed, only data.zip and .jpg paths are still fetched.
		if(!alldata.isEmpty()){
			if(path.endsWith("data.zip")){
				return true;
			}else if(path.endsWith(".jpg")){
				return true;
			}else{
				return false;
			}
		}else{
			return true;
		}
	}
	
	protected boolean needUploadFileWithPathContent(String path){
		// With data pushed, content uploads go ahead only for photo_lastupdate.json and info.json.
		if(!alldata.isEmpty()){
			if(path.endsWith("version.json")){
				return false;
			}else if(path.endsWith("photo_lastupdate.json")){
				return true;
			}else if(path.endsWith("info.json")){
				return true;
			}else{
				return false;
			}
		}else{
			return true;
		}
	}
	
	protected boolean needUploadFileWithPathData(String path){
		if(!alldata.isEmpty()){
			if(path.endsWith(".jpg")){
				return true;
			}else if(path.endsWith("data.zip")){
				return true;
			}else if(path.endsWith("photo_lastupdate.json")){
				return true;
			}else if(path.endsWith("info.json")){
				return true;
			}else{
				return false;
			}			
		}else{
			return true;
		}
	}
	
	protected boolean needDeleteFileWithPath(String path){
		if(!alldata.isEmpty()){
			if(path.endsWith("photo_lastupdate.json")){
				return true;
			}else if(path.endsWith("data.zip")){
				return true;
			}else if(path.endsWith(".jpg")){
				return true;
			}else if(path.endsWith("info.json")){
				return true;
			}else{
				return false;
			}			
		}else{
			return true;
		}
	}
	
	protected List<Map<String, String>> getAllDataWithPath(String path){
		// The command is the last segment of the path, so ".../Diary" gives "Diary".
		String[] arr = path.split("/");
		JSONArray arrays= alldata.get(arr[arr.length - 1]);
		if(arrays != null){
			List<Map<String, String>> arrayList = new ArrayList<Map<String, String>>();
			for(int i=0;i<arrays.length();i++){
				JSONObject itemObject = arrays.optJSONObject(i);
				String v = itemObject.optString("version");
				// Entries without a version are skipped; with no data pushed for the command
				// the caller gets null, not an empty list.
				if(v != null && v.length() > 0){
					Map<String, String> map = new HashMap<String, String>();
					map.put("fileName", String.format("%s.json",v));
					arrayList.add(map);
				}
			}
			return arrayList;
		}
		return null;
	}
	
	public void preProcessWithHandle(CloudConnect.FinishCallback finishCallback){
		// The callback runs at once on the caller's thread.
		finishCallback.finish();
	}
	
	public String syncGetFileContent(String path){
		return getFileContentWithPath(path);
	}
	
	public boolean isSyncLocalData(String cmd){
		// True once an array was pushed for the command, even an empty one.
		return alldata.get(cmd)!=null;
	}
}
