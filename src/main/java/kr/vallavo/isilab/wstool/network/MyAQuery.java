/*
 * Extends AQuery so that each overridden ajax overload first checks network availability through
 * Network with this query's context. When the check reports false the request is not passed to
 * AQuery and the method returns null. The supplied callback therefore gets nothing for that
 * request, and callers must handle the null return. When the network is available every overload
 * delegates unchanged, and the constructors only forward to AQuery.
 */
package kr.vallavo.isilab.wstool.network;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;

import java.util.Map;

public class MyAQuery extends AQuery{

	public MyAQuery(Activity act) {
		super(act);
	}

	public MyAQuery(View view) {
		super(view);
		
	}

	public MyAQuery(Context context) {
		super(context);
	}

	public MyAQuery(Activity act, View root) {
		super(act, root);
	}
	
	
	/**
	 * Each overload follows the same pattern: return null when offline, otherwise make the same
	 * call on AQuery.
	 */
	@Override 
	public <K> AQuery ajax(AjaxCallback<K> callback) {
		if(isNetworkAvailable()==false){
			return null;
		}else{
			return super.ajax(callback);
		}
	}

	@Override 
	public <K> AQuery ajax(String url, Class<K> type, AjaxCallback<K> callback) {
		if(isNetworkAvailable()==false){
			return null;
		}else{
			return super.ajax(url, type, callback);
		}
	}

	@Override 
	public <K> AQuery ajax(String url, Class<K> type, long expire, AjaxCallback<K> callback) {
		if(isNetworkAvailable()==false){
			return null;
		}else{
			return super.ajax(url, type, expire, callback);
		}
	}

	@Override 
	public <K> AQuery ajax(String url, Class<K> type, long expire, Object handler, String callback) {
		if(isNetworkAvailable()==false){
			return null;
		}else{
			return super.ajax(url, type, expire, handler, callback);
		}
	}

	@Override 
	public <K> AQuery ajax(String url, Class<K> type, Object handler, String callback) {
		if(isNetworkAvailable()==false){
			return null;
		}else{
			return super.ajax(url, type, handler, callback);
		}
	}

	@Override 
	public <K> AQuery ajax(String url, Map<String, ?> params, Class<K> type,
			AjaxCallback<K> callback) 
	{
		if(isNetworkAvailable()==false){
			return null;
		}else{
			return super.ajax(url, params, type, callback);
		}
	}

	@Override 
	public <K> AQuery ajax(String url, Map<String, ?> params, Class<K> type,
			Object handler, String callback) 
	{
		if(isNetworkAvailable()==false){
			return null;
		}else{
			return super.ajax(url, params, type, handler, callback);
		}
	}

	
	/**
	 * Checked on every request, not cached, so a network change takes effect on the next ajax
	 * call.
	 */
	private boolean isNetworkAvailable() {
	    return Network.isNetworkAvailable(this.getContext());
	}
}
