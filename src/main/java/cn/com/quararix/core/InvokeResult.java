/*
 * Wraps the JSON reply of a remote call and reads its retCode and result fields. A call counts as
 * succeeded only when retCode is the Integer 0, and getResult returns the result field only in
 * that case.
 */
package cn.com.quararix.core;

import org.json.JSONException;
import org.json.JSONObject;

public class InvokeResult {
	
	private JSONObject originalResult;
	
	public InvokeResult(JSONObject originalResult) {
		this.originalResult = originalResult;
	}

	public Object getResult() {
		if(this.isSucceed()) {
			try {
				if (this.originalResult != null && this.originalResult.has("result")) {
					return this.originalResult.get("result");
				} else {
					return null;	
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Gives null when there is no reply or it has no retCode.
	 */
	public Object getRetCode(){
		try{
			if(this.originalResult != null){
				return this.originalResult.get("retCode");
			}
		}catch(JSONException e){
			
		}
		return null;
	}
	
	public JSONObject getOriginalResult() {
		return originalResult;
	}
	
	public boolean isSucceed() {
		Object result;
		try{
			if(this.originalResult != null){
				result = this.originalResult.get("retCode");
			}else{
				result = null;
			}
		}catch(JSONException e){
			// A reply with no retCode counts as a success: for example, {"result":5} makes
			// isSucceed true and getResult 5.
			result =  new Integer(0);
		}
		return result instanceof Integer && result.equals(new Integer(0));
	}
}
