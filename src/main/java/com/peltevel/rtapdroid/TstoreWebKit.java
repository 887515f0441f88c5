/*
 * Runs an in-app billing exchange with a remote server as a series of XML POST requests:
 * initCharge first, then queryInfo or buyProductCheck, then buyProductConfirm. Each step fills a
 * request class, serializes it with Simple XML's Persister, posts it as UTF-8 through createConn,
 * and parses the EUC-KR reply into a response class. Sent requests and replies are kept in
 * instance fields, so later steps reuse the subscriber values the server returned and the
 * encrypted identifiers already sent. Each step returns true only for HTTP 200 with result code 0,
 * and on HTTP 200 stores the reply's message in mMsg.
 */
package com.peltevel.rtapdroid;

import com.common.CryptoManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Holds the state of one billing session, so the steps must run on the same instance and in order,
 * since each reads fields set by earlier ones.
 */
public class TstoreWebKit {

	/*---------------------------------------------
	 * Requests / responses
	---------------------------------------------*/
	@Root(name="request")
	static class InitCharge{
		/**
		 * Field names become the XML tag names under the request root, so renaming header or
		 * user_info changes what the server receives.
		 */
		@Element	Header header;
		@Element	UserInfo user_info;

		/**
		 * Must run before header.Init or any field assignment, because both elements start out
		 * null.
		 */
		void Init(){
			header = new Header();
			user_info = new UserInfo();
		}
	}

	@Root(name="request")
	static class QueryInfo{
		@Element	Header header;
		/**
		 * Reuses the BuyCheck element type, but this field name makes its tag queryinfo rather
		 * than buycheck.
		 */
		@Element	BuyCheck queryinfo;

		void Init(){
			header = new Header();
			queryinfo = new BuyCheck();
		}
	}

	@Root(name="request")
	static class BuyProductCheck{
		@Element	Header header;
		@Element	BuyCheck buycheck;

		void Init(){
			header = new Header();
			buycheck = new BuyCheck();
		}
	}

	@Root(name="request")
	static class BuyProductConfirm{
		@Element	Header header;
		@Element	BuyConfirm buyconfirm;

		void Init(){
			header = new Header();
			buyconfirm = new BuyConfirm();
		}
	}

	@Root(name="response")
	static class InitChargeRes{
		/**
		 * All three elements are required, so a reply lacking any of them makes the read throw and
		 * initCharge return false.
		 */
		@Element	Header header;
		@Element	Result result;
		@Element	UserInfoRes user_info;
	}

	@Root(name="response")
	static class QueryInfoRes{
		@Element	Header header;
		@Element	QueryInfoResult result;
	}

	@Root(name="response")
	static class BuyProductCheckRes{
		@Element	Header header;
		@Element	BuyCheckResult result;
	}

	/**
	 * Generic reply used by buyProductConfirm, which needs only the result code and message.
	 */
	@Root(name="response")
	static class Response{
		@Element	Header header;
		@Element	Result result;
	}

	/*---------------------------------------------
	 * Elements
	---------------------------------------------*/
	static class Header{
		@Element				String service_id;
		/**
		 * Optional so that server replies parse whether or not they carry these timestamps.
		 */
		@Element(required=false)String request_time;
		@Element(required=false)String response_time;

		/**
		 * Stamps request_time with the current local time as 14 digits, year through seconds, and
		 * leaves response_time empty for the outgoing request.
		 */
		void Init(String svcId){
			service_id = svcId;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			request_time = sdf.format(new Date());
			response_time = "";
		}
	}

	static class UserInfo{
		@Element String mdn;
		@Element String appid;
		@Element String comtype;
	}

	static class UserInfoRes{
		/**
		 * Later requests copy ting, idp and svcmgtnum from here unchanged.
		 */
		@Element String ting;
		@Element String comtype;
		@Element String idp;
		@Element String svcmgtnum;
	}

	static class BuyCheck{
		@Element String pid;
		@Element String appid;
		@Element String comtype;
		@Element String ting;
		@Element String deviceip;
		@Element String networktype;
		@Element String idp;
		@Element String svcmgtnum;
		@Element String mdn;
		@Element String regnum;
		@Element String pay;
	}

	static class BuyConfirm{
		/**
		 * Taken from the tid in buyProductCheck's reply.
		 */
		@Element String tid;
		@Element String pid;
		@Element String appid;
		@Element String comtype;
		@Element String ting;
		@Element String deviceip;
		@Element String networktype;
		@Element String idp;
		@Element String svcmgtnum;
		@Element String mdn;
		@Element String regnum;
		@Element String tcash;
	}

	static class Result{
		@Element int	code;
		@Element int	status;
		@Element String	msg;
	}

	/**
	 * Simple XML also reads the inherited code, status and msg, so these product fields sit beside
	 * them inside the same result element.
	 */
	static class QueryInfoResult extends Result{
		@Element String	tstorecash;
		@Element String	price;
		@Element String	useperiod;
		@Element String	productname;
		@Element String	productid;
	}

	static class BuyCheckResult extends Result{
		/**
		 * Optional, so a reply without a tid still parses into a code and message.
		 */
		@Element(required=false) String	tid;
	}

	/*---------------------------------------------
	 * Global
	---------------------------------------------*/
	BuyProductCheck	mBuyProductCheck;
	/**
	 * Kept for buyProductConfirm, which takes its tid from this reply.
	 */
	BuyProductCheckRes mBuyProductCheckRes;
	/**
	 * Kept so later requests reuse its mdn and its already encrypted appid.
	 */
	InitCharge mInitCharge;
	InitChargeRes mInitChargeRes;
	QueryInfoRes mQueryInfoRes;
	/**
	 * Message from the latest reply that came back with HTTP 200; a call that fails before that
	 * leaves it as it was.
	 */
	String mMsg = null;

	/*---------------------------------------------
	 * Constants
	---------------------------------------------*/
	// The billing server's address: the system property tstore.url, else T store's own.
	final static String urlHome = System.getProperty("tstore.url", "http://211.234.231.209:8090/billIntf/billing/");
	final static String charset = "UTF-8";
	/**
	 * Requests are encoded in UTF-8 while replies are decoded as EUC-KR, so changing either
	 * affects how non-ASCII text is exchanged.
	 */
	final static String charsetIn= "EUC-KR";


	/*---------------------------------------------
	 * InitCharge
	---------------------------------------------*/
	boolean initCharge(String mdn, String appid){
		boolean rlt = false;
		InitCharge rq = new InitCharge();
		// Stored before anything is sent, so later steps read this request's values even when the
		// call itself fails.
		mInitCharge = rq;
		rq.Init();
		rq.header.Init("INAPP_BILL_00101");
		try {
			rq.user_info.mdn = mdn;
			// Only appid goes through CryptoManager; mdn is sent as given.
			rq.user_info.appid = CryptoManager.encrypt(appid);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		rq.user_info.comtype = "S";
		Serializer sz = new Persister();
		StringWriter writer = new StringWriter();
		try {
			sz.write(rq, writer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String strRq = writer.toString();

		Reader in = null;
		OutputStreamWriter out = null;
		try{
			URL url = new URL(urlHome + "initCharge.action");
			HttpURLConnection connection = createConn(url);

			out = new OutputStreamWriter(connection.getOutputStream(), charset);
			out.write(strRq);
			// Closing the writer flushes the encoded body before getResponseCode sends the request
			// and waits for the status.
			out.close();
			// Any status other than 200 leaves rlt false and mMsg untouched.
			if( connection.getResponseCode() == HttpURLConnection.HTTP_OK ){
				in = new BufferedReader(
						new InputStreamReader(connection.getInputStream(),charsetIn));
				mInitChargeRes = new InitChargeRes();
				// Persister fills the given instance in place, and the field is set before
				// reading, so later steps see whatever this reply supplied.
				sz.read(mInitChargeRes, in);
				in.close();
				// Example: a result code of 0 gives true; any other code, say 1, gives false,
				// though its message is still stored.
				rlt = mInitChargeRes.result.code==0 ? true : false;
				mMsg = mInitChargeRes.result.msg;
			}
		} catch (Exception e){
		} finally{
			// Closes again for the paths where an exception skipped the closes above; closing an
			// already closed stream does nothing.
			try{
				if(in != null )in.close();
				if(out != null )out.close();
			} catch(IOException ex){
			}
		}
		return rlt;
	}

	/*---------------------------------------------
	 * queryInfo
	---------------------------------------------*/
	boolean queryInfo(String prodId){
		boolean rlt = false;
		QueryInfo rq = new QueryInfo();
		rq.Init();
		// Needs a prior initCharge on this instance: ting, idp and svcmgtnum come from its reply,
		// appid and mdn from its request.
		rq.header.Init("INAPP_BILL_00121");
		try {
			// prodId is encrypted here, while deviceip and regnum are each the encryption of an
			// empty string.
			rq.queryinfo.pid = CryptoManager.encrypt(prodId);
			rq.queryinfo.appid = mInitCharge.user_info.appid;
			rq.queryinfo.comtype = "S";
			rq.queryinfo.ting = mInitChargeRes.user_info.ting;
			rq.queryinfo.deviceip = CryptoManager.encrypt("");
			rq.queryinfo.networktype = "G";
			rq.queryinfo.idp = mInitChargeRes.user_info.idp;
			rq.queryinfo.svcmgtnum = mInitChargeRes.user_info.svcmgtnum;
			rq.queryinfo.mdn = mInitCharge.user_info.mdn;
			rq.queryinfo.regnum = CryptoManager.encrypt("");
			rq.queryinfo.pay = "P";
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Serializer sz = new Persister();
		StringWriter writer = new StringWriter();
		try {
			sz.write(rq, writer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String strRq = writer.toString();

		Reader in = null;
		OutputStreamWriter out = null;
		try{
			URL url = new URL(urlHome + "queryInfo.action");
			HttpURLConnection connection = createConn(url);

			out = new OutputStreamWriter(connection.getOutputStream(), charset);
			out.write(strRq);
			out.close();
			if( connection.getResponseCode() == HttpURLConnection.HTTP_OK ){
				in = new BufferedReader(
						new InputStreamReader(connection.getInputStream(),charsetIn));
				// The reply, with price and product details in its result, stays in mQueryInfoRes
				// for the caller.
				mQueryInfoRes = new QueryInfoRes();
				sz.read(mQueryInfoRes, in);
				in.close();
				rlt = mQueryInfoRes.result.code==0 ? true : false;
				mMsg = mQueryInfoRes.result.msg;
			}
		} catch (Exception e){
		} finally{
			try{
				if(in != null )in.close();
				if(out != null )out.close();
			} catch(IOException ex){
			}
		}
		return rlt;
	}

	/*---------------------------------------------
	 * buyProductCheck
	---------------------------------------------*/
	boolean buyProductCheck(String prodId){
		boolean rlt = false;
		BuyProductCheck rq = new BuyProductCheck();
		// Kept so buyProductConfirm sends the same encrypted pid, deviceip and regnum instead of
		// encrypting them again.
		mBuyProductCheck = rq;
		rq.Init();
		// Builds the same fields as queryInfo; only the service id and the buycheck tag differ.
		rq.header.Init("INAPP_BILL_00201");
		try {
			rq.buycheck.pid = CryptoManager.encrypt(prodId);
			rq.buycheck.appid = mInitCharge.user_info.appid;
			rq.buycheck.comtype = "S";
			rq.buycheck.ting = mInitChargeRes.user_info.ting;
			rq.buycheck.deviceip = CryptoManager.encrypt("");
			rq.buycheck.networktype = "G";
			rq.buycheck.idp = mInitChargeRes.user_info.idp;
			rq.buycheck.svcmgtnum = mInitChargeRes.user_info.svcmgtnum;
			rq.buycheck.mdn = mInitCharge.user_info.mdn;
			rq.buycheck.regnum = CryptoManager.encrypt("");
			rq.buycheck.pay = "P";
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Serializer sz = new Persister();
		StringWriter writer = new StringWriter();
		try {
			sz.write(rq, writer);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String strRq = writer.toString();

		Reader in = null;
		OutputStreamWriter out = null;
		try{
			URL url = new URL(urlHome + "buyProductCheck.action");
			HttpURLConnection connection = createConn(url);

			out = new OutputStreamWriter(connection.getOutputStream(), charset);
			out.write(strRq);
			out.close();
			if( connection.getResponseCode() == HttpURLConnection.HTTP_OK ){
				in = new BufferedReader(
						new InputStreamReader(connection.getInputStream(),charsetIn));
				mBuyProductCheckRes = new BuyProductCheckRes();
				sz.read(mBuyProductCheckRes, in);
				in.close();
				// On success the tid that buyProductConfirm needs is in mBuyProductCheckRes.
				rlt = mBuyProductCheckRes.result.code==0 ? true : false;
				mMsg = mBuyProductCheckRes.result.msg;
			}
		} catch (Exception e){
		} finally{
			try{
				if(in != null )in.close();
				if(out != null )out.close();
			} catch(IOException ex){
			}
		}
		return rlt;
	}

	/*---------------------------------------------
	 * buyProductConfirm
	---------------------------------------------*/
	boolean buyProductConfirm(boolean tcash){
		// Needs initCharge and buyProductCheck to have run on this instance first; the copies
		// below are outside any try block, so an exception while copying reaches the caller
		// instead of yielding false.
		boolean rlt = false;
		BuyProductConfirm rq = new BuyProductConfirm();
		rq.Init();
		rq.header.Init("INAPP_BILL_00301");

		rq.buyconfirm.tid = mBuyProductCheckRes.result.tid;
		rq.buyconfirm.pid = mBuyProductCheck.buycheck.pid;
		rq.buyconfirm.appid = mInitCharge.user_info.appid;
		rq.buyconfirm.comtype = "S";
		rq.buyconfirm.ting = mInitChargeRes.user_info.ting;
		rq.buyconfirm.deviceip = mBuyProductCheck.buycheck.deviceip;
		rq.buyconfirm.networktype = "G";
		rq.buyconfirm.idp = mInitChargeRes.user_info.idp;
		rq.buyconfirm.svcmgtnum = mInitChargeRes.user_info.svcmgtnum;
		rq.buyconfirm.mdn = mInitCharge.user_info.mdn;
		rq.buyconfirm.regnum = mBuyProductCheck.buycheck.regnum;
		// Example: tcash true sends Y in the tcash element, false sends N.
		rq.buyconfirm.tcash = tcash ? "Y" : "N";

		Serializer sz = new Persister();
		StringWriter writer = new StringWriter();
		try {
			sz.write(rq, writer);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String strRq = writer.toString();

		Reader in = null;
		OutputStreamWriter out = null;
		try{
			URL url = new URL(urlHome + "buyProductConfirm.action");
			HttpURLConnection connection = createConn(url);

			out = new OutputStreamWriter(connection.getOutputStream(), charset);
			out.write(strRq);
			out.close();
			if( connection.getResponseCode() == HttpURLConnection.HTTP_OK ){
				in = new BufferedReader(
						new InputStreamReader(connection.getInputStream(),charsetIn));
				// Read into a local object that is not kept; only its code and message survive,
				// through rlt and mMsg.
				Response response = new Response();
				sz.read(response, in);
				in.close();
				rlt = response.result.code==0 ? true : false;
				mMsg = response.result.msg;
			}
		} catch (Exception e){
		} finally{
			try{
				if(in != null )in.close();
				if(out != null )out.close();
			} catch(IOException ex){
			}
		}
		return rlt;
	}

	/*---------------------------------------------
	 * createConn
	---------------------------------------------*/
	HttpURLConnection createConn(URL url) throws IOException{
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Connecting may take up to 10 seconds and each read may block up to 20; exceeding either
		// throws, which every caller catches and turns into false.
		connection.setConnectTimeout(10 * 1000);
		connection.setReadTimeout(20 * 1000);
		// Enabling output lets callers write the XML body, and with HttpURLConnection this makes
		// the request a POST.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml");
		return connection;
	}
}
