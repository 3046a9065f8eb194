/*
 * Client for a remote content service: each public method builds one ZalneviaHttpRequest for a
 * named endpoint, stamped with the device identifier, app version code and dimensions held by the
 * instance, adds an optional session id and call-specific parameters, executes it and parses the
 * returned JSON string with org.json. In most methods a response counts as successful when its
 * "error" key is absent or null; otherwise the error object's code and message are rethrown as
 * ZalneviaServerException, while transport failures and malformed JSON map to client-side codes.
 * Private helpers turn issue, page and gift JSON into model objects, with parseIssueJson calling
 * parsePageJson for thumbnails and pages. Instances hold only the three constructor values, which
 * no method changes, so calls need no particular order.
 */
package com.zalnevia.rest;

import android.os.RemoteException;
import android.util.Base64;

import com.zalnevia.base.Category;
import com.zalnevia.base.Gift;
import com.zalnevia.base.Issue;
import com.zalnevia.base.Page;
import com.zalnevia.base.ProductKey;
import com.zalnevia.base.Publication;
import com.zalnevia.base.SubCategory;
import com.zalnevia.base.TDate;
import com.zalnevia.base.ZalneviaNotification;
import com.zalnevia.base.UserLoginInfo;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZalneviaServer{

	/**
	 * Request parameter that carries the session id; each method taking an ssid adds it only when
	 * the ssid is non-null.
	 */
	private static final String SESSION_PARAMETER_NAME = "ssid";
	/**
	 * Top-level response key checked by the parsers: absent or JSON null means success, otherwise
	 * it must hold an object with "code" and "message".
	 */
	private static final String ERROR = "error";
	private static final String LIMIT_PARAMETER = "limit";
	private static final String END_DATE_PARAMETER = "endDate";
	private static final String GIFT_EMAIL_PARAMETER = "email";
	private static final String GIFT_ISSUE_ID_PARAMETER = "issue";
	private static final String GIFT_ACCEPT_PARAMETER = "accept";
	private static final String GIFT_GIFT_ID_PARAMETER = "gift";
	/**
	 * Parameter names for the purchase signature and the Base64 form of the signed purchase data,
	 * both sent by validatePurchase.
	 */
	private static final String SIGNATURE= "inapp_signature";
	private static final String SIGNED_DATA="inapp_signed_data";

    /**
     * Device identifier, app version code and dimensions, passed unchanged as the first, second
     * and fourth constructor arguments of every request this class builds.
     */
    private String mImei;
    private String mAppVersionCode;
    private String mDimensions;

    public ZalneviaServer(String imei, String appVersionCode, String dimensions){
        this.mImei = imei;
        this.mAppVersionCode = appVersionCode;
        this.mDimensions = dimensions;
    }

    /**
	 * Get the list of categories
	 *
	 * @return a list of Category elements
	 * @throws ZalneviaServerException
	 */
	public List<Category> getCategories(String ssid) throws ZalneviaServerException{
		List<Category> categories = new ArrayList<Category>();
		JSONObject json;
		String jsonString;
		try {
			// The endpoint name is the third constructor argument; without an ssid the request is
			// sent with no session parameter.
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(mImei, mAppVersionCode, "categories", mDimensions);

			if(ssid != null)
				request.addParameter(SESSION_PARAMETER_NAME, ssid);

			jsonString = request.execute();
		} catch (Exception e) {
			// Any failure while building or executing the request, including runtime exceptions,
			// becomes REQUEST_TO_SERVER_FAILED carrying the cause's message.
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_CODE_REQUEST_TO_SERVER_FAILED, e.getMessage());
		}

		try {
			json = new JSONObject(jsonString);

			// Success when "error" is missing or JSON null; a missing "categories" array then
			// still throws JSONException and maps to INVALID_JSON_FORMAT.
			if(!json.has(ERROR) || json.isNull(ERROR)){

				JSONArray categoriesJson = json.getJSONArray("categories");

				for(int i = 0; i < categoriesJson.length(); i++){
					JSONObject categoryJson = categoriesJson.getJSONObject(i);
					// optString yields an empty string for a missing identifier, name or key, so
					// incomplete entries still produce a Category; an empty array yields an empty
					// list.
					categories.add(new Category(
							categoryJson.optString("identifier"),
							categoryJson.optString("name"),
							categoryJson.optString("key")));
				}
			}else{
				JSONObject error = json.getJSONObject(ERROR);
				// optInt returns 0 when the server omits "code". This exception is not a
				// JSONException, so the catch below lets it reach the caller unchanged.
				throw new ZalneviaServerException(error.optInt("code"), error.optString("message"));
			}
		} catch (JSONException e) {
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_CODE_INVALID_JSON_FORMAT, e.getMessage());
		}

        return categories;
	}

	/**
	 * Maps one issue object onto a new Issue, returning null for null input. Scalar fields use opt
	 * getters, so missing values become false, 0 or an empty string, while the three dates,
	 * thumbnail, pages and product keys are read only when present and non-null. A JSONException
	 * from a nested part, such as a page without "urls" or a product key without "description",
	 * aborts the whole response parse in the caller.
	 */
	private Issue parseIssueJson(JSONObject issueJson) throws JSONException{
		Issue issue = null;

		if(issueJson != null){
			issue = new Issue();
			issue.setInteractive(issueJson.optBoolean("interactive"));
			issue.setSubscriptionStatus(issueJson.optInt("subscriptionStatus"));
			issue.setDescription(issueJson.optString("description"));
			issue.setTitle(issueJson.optString("title"));
			issue.setSubscriptionType(issueJson.optInt("subscriptionType"));
			issue.setSubscriberProductIdentifier(issueJson.optString("existingSubscribersProductIdentifier"));
			issue.setDraft(issueJson.optBoolean("draft"));
			issue.setSubscriberHelpText(issueJson.optString("existingSubscribersHelpText"));
			issue.setPublicationTitile(issueJson.optString("publicationTitle"));
			issue.setConsumable(issueJson.optBoolean("consumable"));
			issue.setId(issueJson.optString("id"));
			issue.setChallenge(issueJson.optString("challenge"));
			// isNull is true both for an absent key and for JSON null, so either leaves the date
			// unset; a present value is passed as a string to TDate.
			if(!issueJson.isNull("subscriptionStartDate"))
				issue.setSubscriptionStartDate(new TDate(issueJson.getString("subscriptionStartDate")));
			if(!issueJson.isNull("subscriptionEndDate"))
				issue.setSubscriptionEndDate(new TDate(issueJson.getString("subscriptionEndDate")));
			if(!issueJson.isNull("date"))
				issue.setDate(new TDate(issueJson.getString("date")));

			if(!issueJson.isNull("thumbnail")){
				JSONObject thumbnailJson = issueJson.getJSONObject("thumbnail");
				Page thumbnail = parsePageJson(thumbnailJson);
				issue.setThumbnail(thumbnail);
			}

			if(!issueJson.isNull("pages")){
				JSONArray pagesJson = issueJson.getJSONArray("pages");
				for(int i = 0; i < pagesJson.length(); i++){
					// optJSONObject gives null for an entry that is not an object, and
					// parsePageJson then returns null, which is passed to addPage as is.
					JSONObject pageJson = pagesJson.optJSONObject(i);
					Page page = parsePageJson(pageJson);
					issue.addPage(page);
				}
			}

			// Product keys, unlike the other fields, use getString, so each entry must have both
			// "productIdentifier" and "description".
			if(!issueJson.isNull("productKeys")){
				JSONArray productKeys = issueJson.getJSONArray("productKeys");
				ArrayList<ProductKey> pKeys = new ArrayList<ProductKey>();
				for(int i = 0; i < productKeys.length(); i++){
					JSONObject productKey = productKeys.getJSONObject(i);
					ProductKey key = new ProductKey();
					key.setProductIdentifier(productKey.getString("productIdentifier"));
					key.setProductDescription(productKey.getString("description"));
					pKeys.add(key);
				}
				issue.setProductKeys(pKeys);
			}
		}

		return issue;
	}

	/**
	 * returns a page object loading all the properties in the json page
	 *
	 * @param pageJson
	 * @throws JSONException
	 */
	private Page parsePageJson(JSONObject pageJson) throws JSONException{
		// Null input returns null. The numeric fields default to 0 when missing, but "urls" is
		// mandatory: getJSONArray throws if it is absent, and the URLs are added in array order.
		Page page = null;
		if(pageJson != null){
			page = new Page();
			page.setMimeType(pageJson.optString("mimetype"));
			page.setName(pageJson.optString("name"));
			page.setPosition(pageJson.optInt("position"));
			page.setType(pageJson.optInt("type"));
			page.setSize(pageJson.optInt("size"));
			JSONArray urlsJson = pageJson.getJSONArray("urls");
			for(int j = 0; j < urlsJson.length(); j++){
				page.addUrl(urlsJson.getString(j));
			}
		}
		return page;
	}

	/**
	 * Gets the list of publications
	 *
	 * @return a list of Publication objects
	 * @throws ZalneviaServerException
	 */
	public List<Publication> getPublications(String ssid) throws ZalneviaServerException{
		List<Publication> publications = new ArrayList<Publication>();
		JSONObject json;
		String jsonString;
		try {
			// The session parameter follows the same null rule as in getCategories.
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(mImei, mAppVersionCode, "publications1", mDimensions);

			if(ssid != null)
				request.addParameter(SESSION_PARAMETER_NAME, ssid);
			
			jsonString = request.execute();
		} catch (Exception e) {
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_CODE_REQUEST_TO_SERVER_FAILED, e.getMessage());
		}

		try {
			json = new JSONObject(jsonString);
			// Within each entry "category" is optional, but "subCategories" and "lastIssue" are
			// read with get methods and must be present, or the whole call fails with
			// INVALID_JSON_FORMAT.
			if(!json.has(ERROR)|| json.isNull(ERROR)){
				JSONArray publicationsJson = json.getJSONArray("publications");
				for(int i = 0; i < publicationsJson.length(); i++){
					Publication publication = new Publication();

					JSONObject pubJson = publicationsJson.getJSONObject(i);
					publication.setDescription(pubJson.optString("description"));
					publication.setTitle(pubJson.optString("title"));
					publication.setLocale(pubJson.optString("locale"));
					publication.setConsumable(pubJson.optBoolean("consumable"));
					publication.setName(pubJson.optString("name"));

					if(!pubJson.isNull("category")){
						JSONObject categoryJson = pubJson.getJSONObject("category");				
						publication.setCategory(new Category(
								categoryJson.optString("identifier"),
								categoryJson.optString("name"),
								categoryJson.optString("key")));
					}
					JSONArray subcategoriesJson = pubJson.getJSONArray("subCategories");
					for(int j = 0; j < subcategoriesJson.length(); j++){
						JSONObject subcatJson = subcategoriesJson.getJSONObject(j);
						publication.addSubcategorie(new SubCategory(
								subcatJson.optString("identifier"),
								subcatJson.optString("name"),
								subcatJson.optString("key")));
					}
					// The last issue goes through the same helper used for issue lists, so its
					// thumbnail and pages must also satisfy parsePageJson.
					JSONObject lastIssueJson = pubJson.getJSONObject("lastIssue");
					Issue issue = parseIssueJson(lastIssueJson);
					if(issue != null)
						publication.setLastIssue(issue);

					publications.add(publication);
				}
			}else{
				JSONObject error = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(error.optInt("code"), error.optString("message"));
			}

		} catch (JSONException e) {
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_CODE_INVALID_JSON_FORMAT, e.getMessage());
		}

		return publications;
	}

	/**
	 * Login user
	 *
	 * @param username
	 * @param password
	 * @return the login info for the user, including the session token
	 * 
	 * @throws ZalneviaServerException
	 * 
	 */
	public UserLoginInfo loginUser(String username, String password) throws ZalneviaServerException{
		JSONObject json;
		String jsonString;

		try {
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(mImei, mAppVersionCode, "login", mDimensions);
			// Credentials are sent as request parameters named "username" and "password"; no
			// session parameter is added.
			request.addParameter("username", username);
			request.addParameter("password", password);
			jsonString = request.execute();
		} catch (Exception e) {
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_CODE_REQUEST_TO_SERVER_FAILED, e.getMessage());
		}

		try {
			json = new JSONObject(jsonString);
			if(!json.has(ERROR) || json.isNull(ERROR)){
				JSONObject userJson = json.getJSONObject("user");
				// The name, username and email come from the nested "user" object, but the session
				// token is read from the top level of the response; each missing value becomes an
				// empty string.
				return new UserLoginInfo(
						userJson.optString("name"),
						userJson.optString("username"),
						userJson.optString("email"),
						json.optString("sessionToken"));
			}else{
				JSONObject error = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(error.optInt("code"), error.optString("message"));
			}
		} catch (JSONException e) {
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_CODE_INVALID_JSON_FORMAT, e.getMessage());
		}
	}

	/**
	 * Registers a new user
	 * 
	 * @param name
	 * @param username
	 * @param email
	 * @param password
	 * @throws ZalneviaServerException
	 */
	public UserLoginInfo registerUser(String name, String username, String email, String password) throws ZalneviaServerException{
		JSONObject json;
		String jsonString;

		try {
			// Registration sends four parameters and, on success, builds the same UserLoginInfo
			// shape as loginUser, so it also yields a session token whenever the server supplies
			// one.
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(mImei, mAppVersionCode, "registerUser", mDimensions);
			request.addParameter("name", name);
			request.addParameter("email", email);
			request.addParameter("username", username);
			request.addParameter("password", password);
			jsonString = request.execute();
		} catch (Exception e) {
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_CODE_REQUEST_TO_SERVER_FAILED, e.getMessage());
		}

		try {
			json = new JSONObject(jsonString);
			if(!json.has(ERROR) || json.isNull(ERROR)){
				JSONObject userJson = json.getJSONObject("user");
				return new UserLoginInfo(
						userJson.optString("name"),
						userJson.optString("username"),
						userJson.optString("email"),
						json.optString("sessionToken"));
			}else{
				JSONObject error = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(error.optInt("code"), error.optString("message"));
			}
		} catch (JSONException e) {
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_CODE_INVALID_JSON_FORMAT, e.getMessage());
		}
	}

	/**
	 * Reset the password for an username
	 * 
	 * @param username
	 * @param ssid
	 * @throws ZalneviaServerException
	 */
	public String resetPassword(String username, String ssid) throws ZalneviaServerException {
		JSONObject json;
		String jsonString;

		try {
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(mImei, mAppVersionCode, "sendLostPassword", mDimensions);
			if(ssid != null)
				request.addParameter(SESSION_PARAMETER_NAME, ssid);
			request.addParameter("username", username);
			jsonString = request.execute();
		} catch (Exception e) {
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_CODE_REQUEST_TO_SERVER_FAILED, e.getMessage());
		}

		try {
			json = new JSONObject(jsonString);
			// On success the server's "message" text is returned, or an empty string if it has
			// none.
			if(!json.has(ERROR) || json.isNull(ERROR))
				return json.optString("message");
			else{
				JSONObject error = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(error.optInt("code"), error.optString("message"));
			}
		} catch (JSONException e) {
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_CODE_INVALID_JSON_FORMAT, e.getMessage());
		}
	}

	/**
	 * Gets a list of issues for a publication
	 *
	 * @param publicationId
	 * @return a Publication object holding the issues
	 * @throws ZalneviaServerException
	 */
	public Publication getIssues(String publicationId, TDate endDate, int limit, String ssid) throws ZalneviaServerException {
		JSONObject json;
		String jsonString;

		try {
			// The publication id is appended to the path, so id "42" targets "issues/42". A null
			// endDate throws NullPointerException at toString inside this try and so surfaces as
			// REQUEST_TO_SERVER_FAILED; limit is sent as its decimal text, for example 10 as "10".
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(mImei, mAppVersionCode, "issues/" + publicationId, mDimensions);
			if(ssid != null)
				request.addParameter(SESSION_PARAMETER_NAME, ssid);
			request.addParameter(END_DATE_PARAMETER, endDate.toString());
			request.addParameter(LIMIT_PARAMETER, String.valueOf(limit));
			jsonString = request.execute();
		} catch (Exception e) {
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_CODE_REQUEST_TO_SERVER_FAILED, e.getMessage());
		}

		try {
			json = new JSONObject(jsonString);
			if(!json.has(ERROR) || json.isNull(ERROR)){				

				// Publication fields are read from the nested "publication" object with the same
				// rules as in getPublications, plus a required "issues" array.
				Publication publication = new Publication();

				JSONObject pubJson = json.getJSONObject("publication");
				publication.setDescription(pubJson.optString("description"));
				publication.setTitle(pubJson.optString("title"));
				publication.setLocale(pubJson.optString("locale"));
				publication.setConsumable(pubJson.optBoolean("consumable"));
				publication.setName(pubJson.optString("name"));

				if(!pubJson.isNull("category")){
					JSONObject categoryJson = pubJson.getJSONObject("category");				
					publication.setCategory(new Category(
							categoryJson.optString("identifier"),
							categoryJson.optString("name"),
							categoryJson.optString("key")));
				}
				JSONArray subcategoriesJson = pubJson.getJSONArray("subCategories");
				for(int j = 0; j < subcategoriesJson.length(); j++){
					JSONObject subcatJson = subcategoriesJson.getJSONObject(j);
					publication.addSubcategorie(new SubCategory(
							subcatJson.optString("identifier"),
							subcatJson.optString("name"),
							subcatJson.optString("key")));
				}
				JSONArray issuesArray = pubJson.getJSONArray("issues");
				// Issues are added in the order the server lists them; a non-object entry makes
				// getJSONObject throw and fails the call.
				for(int j = 0; j < issuesArray.length(); j++){
					Issue issue = parseIssueJson(issuesArray.getJSONObject(j));
					if(issue != null)
						publication.addIssue(issue);
				}
				// The last issue is parsed separately and stored alongside the list, not added to
				// it.
				JSONObject lastIssueJson = pubJson.getJSONObject("lastIssue");
				Issue issue = parseIssueJson(lastIssueJson);
				if(issue != null){
					publication.setLastIssue(issue);
					if(publication.getIssues().size() != 0)
						publication.getIssues().get(0).getId().equals(issue.getId());
				}

				return publication;
			}else{
				JSONObject error = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(error.optInt("code"), error.optString("message"));
			}
		} catch (JSONException e) {
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_CODE_INVALID_JSON_FORMAT, e.getMessage());
		}
	}

	/**
	 * Gets an issue
	 * 
	 * @param publicationId
	 * @param issueId
	 * @param ssid
	 * @return an Issue object
	 * @throws ZalneviaServerException
	 */
	public Issue getIssue(String publicationId, String issueId, String ssid) throws ZalneviaServerException {
		JSONObject json;
		String jsonString;
		try {
			// The path combines both ids, so publication "42" and issue "7" give "content/42/7".
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(mImei, mAppVersionCode, "content/" + publicationId + "/" + issueId, mDimensions);
			if(ssid != null)
				request.addParameter(SESSION_PARAMETER_NAME, ssid);
			jsonString = request.execute();
		} catch (Exception e) {
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_CODE_REQUEST_TO_SERVER_FAILED, e.getMessage());
		}

		try {
			json = new JSONObject(jsonString);
			if(!json.has(ERROR) || json.isNull(ERROR)){
				// A missing or non-object "issue" makes getJSONObject throw, which maps to
				// INVALID_JSON_FORMAT.
				JSONObject issueJson = json.getJSONObject("issue");
				return (issueJson != null)? parseIssueJson(issueJson) : null;
			}else{
				JSONObject error = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(error.optInt("code"), error.optString("message"));
			}
		} catch (JSONException e) {
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_CODE_INVALID_JSON_FORMAT, e.getMessage());
		}
	}

	/**
	 * Fetches pending gifts and hands a successful response to parseGiftsJson; an empty "gifts"
	 * array yields an empty list.
	 */
	public ArrayList<Gift> checkGifts(String ssid)throws ZalneviaServerException{
		JSONObject json;
		String jsonString;

		try {
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(mImei, mAppVersionCode, "checkgift", mDimensions);
			if(ssid != null)
				request.addParameter(SESSION_PARAMETER_NAME, ssid);
			jsonString = request.execute();
		} catch (Exception e) {
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_CODE_REQUEST_TO_SERVER_FAILED, e.getMessage());
		}

		try {
			json = new JSONObject(jsonString);
			if(!json.has(ERROR) || json.isNull(ERROR)){						
				return parseGiftsJson(json);
			}else{
				JSONObject error = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(error.optInt("code"), error.optString("message"));
			}
		} catch (JSONException e) {
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_CODE_INVALID_JSON_FORMAT, e.getMessage());
		}
	}

	/**
	 * Asks the server to gift an issue to an email address; success is signalled only by returning
	 * normally, and a server error becomes an exception with the server's code.
	 */
	public void sendGift(String email, String issueId,String ssid) throws ZalneviaServerException {
		JSONObject json;
		String jsonString;

		try {
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(mImei, mAppVersionCode, "sendgift", mDimensions);
			if(ssid != null)
				request.addParameter(SESSION_PARAMETER_NAME, ssid);
			request.addParameter(GIFT_ISSUE_ID_PARAMETER, issueId);
			request.addParameter(GIFT_EMAIL_PARAMETER, email);
			jsonString = request.execute();
		} catch (Exception e) {
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_CODE_REQUEST_TO_SERVER_FAILED, e.getMessage());
		}

		try {
			json = new JSONObject(jsonString);
			if(!json.has(ERROR) || json.isNull(ERROR)){						
				return;
			}else{
				JSONObject error = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(error.optInt("code"), error.optString("message"));
			}
		} catch (JSONException e) {
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_CODE_INVALID_JSON_FORMAT, e.getMessage());
		}

	}

	/**
	 * Sends the caller's response string for a received gift as the "accept" parameter. Every
	 * failure, including a non-null "error" in the reply, becomes REQUEST_TO_SERVER_FAILED; for a
	 * server error the thrown Exception has no message, so the server's code and message are not
	 * passed on and getErrorMessage returns null.
	 */
	public void proccesGift(String giftId, String issueId, String response, String ssid) throws ZalneviaServerException {
		try {
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(mImei, mAppVersionCode, "processgift", mDimensions);
			if(ssid != null)
				request.addParameter(SESSION_PARAMETER_NAME, ssid);
			request.addParameter(GIFT_GIFT_ID_PARAMETER, giftId);
			request.addParameter(GIFT_ACCEPT_PARAMETER, response);
			request.addParameter(GIFT_ISSUE_ID_PARAMETER, issueId);
			String jsonString = request.execute();
			JSONObject json = new JSONObject(jsonString);
			// isNull is true for an absent key too, so only a present, non-null "error" value
			// takes this branch.
			if(!json.isNull(ERROR))
				throw new Exception();

		} catch (Exception e) {
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_CODE_REQUEST_TO_SERVER_FAILED, e.getMessage());
		}
	}

	/**
	 * Builds one Gift per entry of the required "gifts" array. Every field is read with getString,
	 * getJSONObject or getJSONArray, so a missing field, a missing nested "issue" or "thumbnail",
	 * or an empty "urls" array throws JSONException and discards all gifts parsed so far.
	 */
	private ArrayList<Gift> parseGiftsJson(JSONObject json) throws JSONException {
		ArrayList<Gift> gifts = new ArrayList<Gift>();
		JSONArray gifts_array;
		JSONObject gift_json;
		JSONObject gift_issue;
		Gift gift;

		// parse gifts
		gifts_array = json.getJSONArray("gifts");
		for (int i = 0; i < gifts_array.length(); ++i) {
			// parse gift info
			gift_json = gifts_array.getJSONObject(i);
			gift = new Gift();
			gift.setSender(gift_json.getString("sender"));
			gift.setGiftId(gift_json.getString("id"));
			gift.setGiftDate(gift_json.getString("created"));

			// parse corresponding issue info
			gift_issue = gift_json.getJSONObject("issue");
			gift.setIssueTitle(gift_issue.getString("title"));
			// Only the first thumbnail URL is kept.
			gift.setIssueThumbnail(gift_issue.getJSONObject("thumbnail").getJSONArray("urls").getString(0));
			gift.setIssueDate(gift_issue.getString("date"));
			gift.setPublicationTitle(gift_issue.getString("publicationTitle"));
			gift.setIssueId(gift_issue.getString("id"));
			gift.setPublicationId(gift_issue.getString("publication"));
			gifts.add(gift);
		}

		return gifts;
	}



	/**
	 * Fetches a nonce string. Here transport failures and malformed JSON, including a success
	 * response without "nonce", are thrown as a RemoteException with no message, while a server
	 * error still becomes ZalneviaServerException.
	 */
	public String getNonce(String ssid) throws ZalneviaServerException, RemoteException{
		String jsonString;
		try {
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(mImei, mAppVersionCode, "getNonce", mDimensions);
			if(ssid != null)
				request.addParameter(SESSION_PARAMETER_NAME, ssid);
			jsonString = request.execute();
		} catch (Exception e) {
			throw new RemoteException();
		}

		try {
			JSONObject json = new JSONObject(jsonString);
			if(!json.has(ERROR) || json.isNull(ERROR))
				return json.getString("nonce");
			else{
				JSONObject error = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(error.optInt("code"), error.optString("message"));
			}
		}catch(JSONException e){
			throw new RemoteException();
		}
	}

	/**
	 * Sends the purchase signature and signed data for server-side validation; returning normally
	 * means the server reported no error.
	 */
	public void validatePurchase(String ssid, String signature, String signedData) throws ZalneviaServerException {
		try {

			ZalneviaHttpRequest request = new ZalneviaHttpRequest(mImei, mAppVersionCode, "validateGPurchase", mDimensions);
			if(ssid != null)
				request.addParameter(SESSION_PARAMETER_NAME, ssid);
			request.addParameter(SIGNATURE, signature);
			// The signed data is encoded from its bytes in the platform default charset;
			// Base64.DEFAULT wraps long output and ends with a newline, so "abc" is sent as "YWJj"
			// plus a line break. A null signedData throws NullPointerException here, which none of
			// the catch clauses below handles.
			String d64 = Base64.encodeToString(signedData.getBytes(), Base64.DEFAULT);
			request.addParameter(SIGNED_DATA, d64);
			String jsonString = request.execute();

			JSONObject json = new JSONObject(jsonString);
			if(!json.has(ERROR) || json.isNull(ERROR)){						
				return;
			}else{
				JSONObject error = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(error.optInt("code"), error.optString("message"));
			}

		} catch (URISyntaxException e) {
			// Only these three checked exceptions are mapped, each to ERROR_BILLING with its
			// localized message; a ZalneviaServerException from the error branch passes through
			// unchanged.
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_BILLING, e.getLocalizedMessage());
		} catch (IOException e) {
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_BILLING, e.getLocalizedMessage());
		} catch (JSONException e) {
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_BILLING, e.getLocalizedMessage());
		}
	}


	/**
	 * Returns a notification, null when the server has none, or throws. The response is parsed
	 * twice: first as a notification and then, if no notification key matched, as an ordinary
	 * error check.
	 */
	public ZalneviaNotification getNotifications(String ssid) throws ZalneviaServerException {
		JSONObject json;
		String jsonString;
		try {
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(mImei, mAppVersionCode, "notifications", mDimensions);
			if(ssid != null)
				request.addParameter(SESSION_PARAMETER_NAME, ssid);
			jsonString = request.execute();



			JSONObject jsonObject = new JSONObject(jsonString);

			// A response with either "url" or "message" counts as a notification, even if it also
			// carries "error"; missing fields fall back to 0, false or an empty string. Any
			// exception up to here, including malformed JSON, becomes REQUEST_TO_SERVER_FAILED.
			if(jsonObject.has("url") || jsonObject.has("message")){
				return new ZalneviaNotification(jsonObject.optInt("id"),
						jsonObject.optString("created"),
						jsonObject.optString("url"),
						jsonObject.optBoolean("active"),
						jsonObject.optString("message"));
			}
		} catch (Exception e) {
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_CODE_REQUEST_TO_SERVER_FAILED, e.getMessage());
		}
		try {
			// Reached only when the first parse succeeded without a notification key; no error
			// then means no notification, so null is returned.
			json = new JSONObject(jsonString);
			if(!json.has(ERROR) || json.isNull(ERROR)){

				return null;
			}else{
				JSONObject error = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(error.optInt("code"), error.optString("message"));
			}

		} catch (JSONException e) {
			// JSON failures here, such as an "error" value that is not an object, map to
			// ERROR_BILLING rather than INVALID_JSON_FORMAT.
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_BILLING, e.getLocalizedMessage());
		}
	}


	/**
	 * ZalneviaServerException is an <code>Exception</code>
	 * that contains a code and a description of the error.
	 */
	public static class ZalneviaServerException extends Exception {
		private static final long serialVersionUID = 1L;

		/**
		 * The code and message are kept in these fields instead of being passed to the Exception
		 * constructor, so getMessage on this exception returns null and the text is available only
		 * through getErrorMessage.
		 */
		private int mErrorCode;
		private String mErrorMessage;

		public ZalneviaServerException(int errorCode, String errorMessage){
			this.mErrorCode = errorCode;
			this.mErrorMessage = errorMessage;
		}

		public int getErrorCode() {
			return mErrorCode;
		}

		public String getErrorMessage() {
			return mErrorMessage;
		}		

		/* Server exceptions */	
		
		// Base
		public static final int ERROR_SERVER_EXCEPTION_SERVER_ERROR = 1;
		
		// User
		public static final int ERROR_SERVER_EXCEPTION_INVALID_PARAMETER = 2;
		/**
		 * Values below 1000 are for codes copied from the server's error object; from 1000 up, the
		 * class assigns 1000, 1001 and 1003 itself on transport, JSON or billing failures.
		 */
		public static final int ERROR_SERVER_EXCEPTION_NOT_LOGGEDIN = 3;
		public static final int ERROR_SERVER_EXCEPTION_INVALIDCREDENTIALS = 5;
		
		// Subscription
		public static final int ERROR_SERVER_EXCEPTION_SUBSCRIPTION_ACTIVE = 8;
		public static final int ERROR_SERVER_EXCEPTION_CANNOT_SUBSCRIBE = 9;
		public static final int ERROR_SERVER_EXCEPTION_PAYMENT_REQUIRED = 11;
		
		
		public static final int ERROR_SERVER_EXCEPTION_DEVICE_BANNED = 15;
		public static final int ERROR_CODE_ALL_GIFTS_SENT = 16;
		public static final int ERROR_CODE_CANNOT_SEND_GIFT_TO_YOURSELF = 2;

		/* Errors on communication with server */
		/* Error requesting to server */
		public static final int ERROR_CODE_REQUEST_TO_SERVER_FAILED = 1000;
		/* Error on parsing json data */
		public static final int ERROR_CODE_INVALID_JSON_FORMAT = 1001;
		/* Error retrieving nonce for billing */
		public static final int ERROR_RETRIEVING_NONCE = 1002;
		/* Generic error on billing */
		public static final int ERROR_BILLING = 1003;
	}
}
