package com.briretix.api;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.briretix.mobile.aggreements.Agreement;
import com.briretix.mobile.order.OrderStatus;
import com.briretix.mobile.trade.SpreadOptionTraderOrderItem;
import com.briretix.mobile.trade.SpreadOrderPlaceResponse;
import com.briretix.mobile.trade.SpreadOrderPreviewResponse;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Orbis API class access to communicate with the Orbis back-end API.
 */
public class OrbisAPI {

	/* DroidAPI key to reference API constant */
	private static final String API_KET = OrbisAPI.class + "_API_KEY";
	/* DroidAPI value to store API argument value */
	private static final String API_VALUE =  OrbisAPI.class + "_API_VALUE";
	/* Http response gzip content type */
	private static final String GZIP_CONTENT = "gzip";
	/* Orbis hexadecimal digits */
	private static final String HEX_DIGITS = "0123456789abcdef";
	/* The domain of this installation */
	private String domain;
	/* The URI of this installation i.e. /api */
	private String uri;
	/* The specific app name (required) */
	private String app;
	/* User session tokenId */
	private String tokenId;
	/**
	 * The anonymous subclass sets the GMT zone when the instance is created, so the request hash
	 * uses the same clock on any device. Locale.US keeps the digits ASCII whatever the device
	 * default locale is.
	 */
	private DateFormat gmtFormat = new SimpleDateFormat("HH:mm:ss MM/dd/yyyy", Locale.US) {
		{
			setTimeZone(TimeZone.getTimeZone("GMT"));
		}
	};
	/**
	 * This parses every date string in responses (orders, quotes, news, charts, option dates). The
	 * text must match "MM/dd/yyyy HH:mm:ss" followed by a zone, or parse throws ParseException.
	 * SimpleDateFormat keeps mutable state, and this instance and gmtFormat are shared by all
	 * calls on one OrbisAPI, so one instance should not serve concurrent requests.
	 */
	private DateFormat timestamp = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z", Locale.US);
	private static final String FILTER_PROVIDER = "provider";
	private static final String FILTER_AGGREGATOR = "aggregator";

	private String jsonDateFormat = "MM/dd/yyyy HH:mm:ss";

	/**
	 * Default constructor creates a new instance of the Orbis API with the default domain, uri and app.
	 */
	public OrbisAPI() {
		domain = "";
		uri = "/api";
		app = "Droid 101";
	}

	public void setTokenId(final String tokenId) {
		this.tokenId = tokenId;
	}

	public void setApp(String app) {
		this.app = app;
	}

	/**
	 * Orbis domain. NOTE: the domain, the uri and the endpoint are going to be
	 * concatenated next to the other to build the request URL.
	 *
	 * @param uri   is the domain.
	 */
	public void setDomain(String uri) {
		// The request URL is domain + uri + endpoint with no separator added. For example, uri
		// "/api" and endpoint "/user/info" append "/api/user/info" to the domain. domain starts as
		// "", so every request fails until this is set.
		this.domain = uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public MarketDate getMarketDate() throws JSONException, IOException {
		String response = get("/research/marketDate");
		if (response == null || response.isEmpty()) return null;

		JSONObject jdoc = new JSONObject(response);

		MarketDate marketDate = new MarketDate();
		// Opening, closing, date and zone are read only when the market is open. When it is open,
		// a missing time becomes epoch 0.
		marketDate.setOpen(jdoc.has("Open") && jdoc.getBoolean("Open"));
		if (marketDate.isOpen()) {
			marketDate.setOpening(new Date(jdoc.has("Opening") ? jdoc.getLong("Opening") : 0));
			marketDate.setClosing(new Date(jdoc.has("Closing") ? jdoc.getLong("Closing") : 0));
			marketDate.setDate(new Date(jdoc.has("Date") ? jdoc.getLong("Date") : 0));
			if (jdoc.has("Timezone"))
				marketDate.setTimezone(TimeZone.getTimeZone(jdoc.getString("Timezone")));
		}
		return marketDate;
	}

	/**
	 * Place a BUY-SELL equity order.
	 *
	 * @param equityOrder Definition of the type of the order.
	 * @param accountId   Preferred account id.
	 * @return response.
	 */
	public String placeEquity(EquityOrder equityOrder, long accountId) throws IOException, JSONException {
		String response = sendEquityOrder(
				"/orders/place/equity",
				equityOrder,
				accountId);

		if (response == null || response.isEmpty()) return null;

		JSONObject oldOrderRef = new JSONObject(response);
		return oldOrderRef.has("OrderRef") ? oldOrderRef.getString("OrderRef") : null;
	}

	/**
	 * Place a BUY-SELL option order.
	 *
	 * @param optionOrder Definition of the type of the order.
	 * @param accountId   Preferred account id.
	 * @return response.
	 */
	public String placeOption(OptionOrder optionOrder, long accountId) throws IOException, JSONException {
		String response = sendOptionOrder(
				"/orders/place/option",
				optionOrder,
				accountId);

		if (response == null || response.isEmpty()) return null;

		JSONObject oldOrderRef = new JSONObject(response);
		return oldOrderRef.has("OrderRef") ? oldOrderRef.getString("OrderRef") : null;
	}

	/**
	 * Replace the given Order.
	 *
	 * @param replaceOrder Definition of the type of the order.
	 * @param accountId    Preferred account id.
	 * @return the order ref returned by the server, or null.
	 */
	public String replaceOrder(ReplaceOrder replaceOrder, long accountId) throws IOException, JSONException {
		String response = sendReplaceOrder(replaceOrder, accountId);

		if (response == null || response.isEmpty()) return null;

		JSONObject oldOrderRef = new JSONObject(response);
		return oldOrderRef.has("OrderRef") ? oldOrderRef.getString("OrderRef") : null;
	}

	/**
	 * Make an equity order preview.
	 *
	 * @param equityOrder Definition of the type of the order.
	 * @param accountId   Preferred account id.
	 * @return equity order preview.
	 */
	public EquityOrder equityOrderPreview(EquityOrder equityOrder, long accountId) throws IOException, JSONException, ParseException {
		String res = sendEquityOrder("/orders/preview/equity", equityOrder, accountId);

		if (res == null || res.isEmpty()) return null;

		JSONObject pre = new JSONObject(res);
		if (pre.has("quote"))
			equityOrder.setQuote(createQuote(pre.getJSONObject("quote")));
		// A preview response without "Quote" makes requireNonNull throw NullPointerException. The
		// order passed in is updated and returned, not copied.
		equityOrder.setQuote(createQuote(Objects.requireNonNull(pre.has("Quote") ? pre.getJSONObject("Quote") : null)));
		equityOrder.setExpectedPx(pre.has("ExpectedPx") ? pre.getDouble("ExpectedPx") : 0);
		return equityOrder;
	}

	/**
	 * Make an option order preview.
	 *
	 * @param optionOrder Definition of the type of the order.
	 * @param accountId   Preferred account id.
	 * @return option order preview.
	 */
	public OptionOrder optionOrderPreview(OptionOrder optionOrder, long accountId) throws IOException, JSONException, ParseException {
		String res = sendOptionOrder("/orders/preview/option", optionOrder, accountId);

		if (res == null || res.isEmpty()) return null;

		JSONObject pre = new JSONObject(res);
		if (pre.has("quote"))
			optionOrder.setQuote(createQuote(pre.getJSONObject("quote")));
		// A preview response without "Quote" makes requireNonNull throw NullPointerException. The
		// passed optionOrder is updated in place.
		optionOrder.setQuote(createQuote(Objects.requireNonNull(pre.has("Quote") ? pre.getJSONObject("Quote") : null)));
		optionOrder.setExpectedPx(pre.has("ExpectedPx") ? pre.getDouble("ExpectedPx") : 0);

		return optionOrder;
	}

	/**
	 * Cancel the given order.
	 *
	 * @param orderRef Specific orderRef used to cancel.
	 * @return orderRef.
	 */
	public String cancelOrder(String orderRef) throws IOException, JSONException {
		Map<Object, Object> keyValue = new HashMap<>();
		keyValue.put("orderRef", orderRef);
		String response = post("/orders/cancel", keyValue);

		if (response == null || response.isEmpty()) return null;

		JSONObject oldOrderRef = new JSONObject(response);
		return oldOrderRef.has("OrderRef") ? oldOrderRef.getString("OrderRef") : null;
	}

	/**
	 * Retrieve a specific status based on orderRef.
	 *
	 * @param orderRef Specific orderRef used to retrieve the specific status.
	 * @return the specific orderStatus.
	 */
	public OrderStatus getOrderStatus(String orderRef) throws IOException, JSONException {
		// orderRef is appended to the path as is, with no URL encoding. Only the cancelable flag
		// is read from the status.
		String response = get("/orders/status/" + orderRef);

		if (response == null || response.isEmpty()) return null;

		JSONObject jdoc = new JSONObject(response);

		OrderStatus orderStatus = new OrderStatus();
		orderStatus.setCancelable(jdoc.has("cancelable") && jdoc.getBoolean("cancelable"));
		return orderStatus;
	}

	/**
	 * Retrieve a specific order including the leg quotes returned in an extended format
	 *
	 * @param orderRef is the order reference to retrieve.
	 * @return the order and the order legs if available.
	 */
	public Order getOrder(String orderRef) throws IOException, JSONException, ParseException {
		Map<Object, Object> body = new HashMap<>();
		body.put("loadQuotes", true);
		// loadQuotes asks the status call for quotes and legs, which createOrder then parses.
		String response = get("/orders/status/" + orderRef, body);

		if (response == null || response.isEmpty()) return null;

		return createOrder(new JSONObject(response));
	}

	/**
	 * Method to load all current orders.
	 *
	 * @param loadType Type of current orders.
	 * @param accountId  Preferred account id.
	 * @return List of current orders.
	 */
	public List<Order> loadOrders(String loadType, long accountId) throws IOException, JSONException, ParseException {
		Map<Object, Object> body = new HashMap<>();
		body.put("loadQuotes", true);
		body.put("accountId", accountId);
		// loadType becomes a path segment, not a parameter.
		String response = get("/orders/" + loadType, body);

		if (response == null || response.isEmpty()) return null;

		JSONArray json = new JSONArray(response);
		List<Order> orders = new ArrayList<>();

		for (int i = 0, n = json.length(); i < n; i++) orders.add(createOrder(json.getJSONObject(i)));

		return orders;
	}

	/**
	 * Returns the user portfolio.
	 *
	 * @param loadQuotes Indicates whether quotes are loaded.
	 * @param accountId  Preferred account id.
	 * @return portfolio.
	 */
	public Portfolio getPortfolio(boolean loadQuotes, long accountId) throws IOException, JSONException, ParseException {
		Map<Object, Object> body = new HashMap<>();
		body.put("loadQuotes", loadQuotes);
		body.put("accountId", accountId);
		String response = get("/user/portfolio/full", body);

		if (response == null || response.isEmpty()) return null;

		JSONObject jentries = new JSONObject(response);
		// "entries" and "realizedProfitLoss" are required; getJSONArray and getJSONObject throw
		// JSONException without them.
		JSONArray array = jentries.getJSONArray("entries");

		Portfolio portfolio = new Portfolio();
		for (int i = 0, total = array.length(); i < total; i++) {
			JSONObject json = array.getJSONObject(i);
			PortfolioEntry entry = new PortfolioEntry();
			entry.setCurrency(json.has("currency") ? json.getString("currency") : null);
			entry.setSymbol(json.has("symbol") ? json.getString("symbol") : null);
			entry.setQuantity(json.has("quantity") ? json.getDouble("quantity") : 0);
			// The server's "price" field is stored as the entry cost.
			entry.setCost(json.has("price") ? json.getDouble("price") : 0);
			entry.setGain(json.has("gain") ? json.getDouble("gain") : 0);
			entry.setGainPercent(json.has("gainPercent") ? json.getDouble("gainPercent") : 0);
			entry.setOption(json.has("option") && json.getBoolean("option"));
			entry.setValue(json.has("value") ? json.getDouble("value") : 0);
			entry.setShortEntry(json.has("short") && json.getBoolean("short"));
			entry.setDaysValue(json.has("daysValue") ? json.getDouble("daysValue") : 0);

			if (json.has("quote"))
				entry.setQuote(createQuote(json.getJSONObject("quote")));

			portfolio.add(entry);
		}

		// Realized profit loss
		JSONObject jpnl = jentries.getJSONObject("realizedProfitLoss");
		RealizedProfitLoss realizedProfitLoss = new RealizedProfitLoss();
		Map<String, Double> keyValue = new HashMap<>();
		// Every key under realizedProfitLoss must hold a number. A non-numeric value throws
		// JSONException and the whole portfolio load fails.
		for (Iterator<String> it = jpnl.keys(); it.hasNext(); ) {
			String key = it.next();
			keyValue.put(key, jpnl.getDouble(key));
		}
		realizedProfitLoss.setRealizedProfitLossContainer(keyValue);
		portfolio.setRealizedProfitLoss(realizedProfitLoss);

		return portfolio;
	}

	/**
	 * Return the current user details.
	 *
	 * @return user info
	 */
	public User getUserInfo() throws IOException, JSONException {
		String response = get("/user/info");

		if (response == null || response.isEmpty()) return null;

		JSONObject jdoc = new JSONObject(response);

		List<UserAccount> accounts = new ArrayList<>();

		JSONArray array = jdoc.getJSONArray("accountList");
		// "preferredAccount" is required: requireNonNull throws NullPointerException when it is
		// absent. The preferred flag is set by matching accountId. Both sides default to 0 when
		// missing, so an account without an id also matches a preferred account without one.
		UserAccount account = createAccount(Objects.requireNonNull(jdoc.has("preferredAccount") ? jdoc.getJSONObject("preferredAccount") : null));

		for (int i = 0, len = array.length(); i < len; i++) {
			UserAccount assist = createAccount(array.getJSONObject(i));
			assist.setPreferred(assist.getAccountId() == account.getAccountId());
			accounts.add(assist);
		}

		User user = new User();
		user.setUsername(jdoc.has("username") ? jdoc.getString("username") : null);
		user.setEmail(jdoc.has("email") ? jdoc.getString("email") : null);
		user.setQuoteType(jdoc.has("quoteType") ? jdoc.getString("quoteType") : null);
		user.setAccounts(accounts);
		user.setOptionTrading(jdoc.has("optionTrading") && jdoc.getBoolean("optionTrading"));
		user.setAllowSpreads(jdoc.has( "allowSpreads") && jdoc.getBoolean( "allowSpreads"));
		return user;
	}

	/**
	 * This method returns a List of the unsigned agreements. Returns {@code null} if the
	 * response is empty.
	 *
	 * @return List of Agreements.
	 */
	public List<Agreement> getAgreements() throws IOException, JSONException {
		String response = get("/user/agreements/unsigned");

		if (response == null || response.isEmpty()) return null;

		JSONArray json = new JSONArray(response);

		List<Agreement> listOfAgreements = new ArrayList<>();

		for (int i = 0; i < json.length(); i++) {
			String agree = json.getString(i);
			listOfAgreements.add(Agreement.fromString(agree));
		}

		return listOfAgreements;
	}

	/**
	 * Returns the account balance.
	 *
	 * @param accountId Preferred account id.
	 * @return account balance.
	 */
	public AccountBalance getAccountBalance(long accountId) throws JSONException, IOException {
		String response = get("/user/balance", "accountId", accountId);

		if (response == null || response.isEmpty()) return null;

		JSONObject jdoc = new JSONObject(response);
		AccountBalance balance = new AccountBalance();
		balance.setAvailableCash(jdoc.has("availableCash") ? jdoc.getDouble("availableCash") : 0);
		return balance;
	}

	/**
	 * Returns the current balance.
	 *
	 * @param accountId Preferred account id.
	 * @return balance data object.
	 */
	public CurrentBalance getCurrentBalance(long accountId) throws JSONException {
		// Only an IOException marks the balance unavailable. An empty response returns null
		// instead of an object, and JSON errors propagate.
		CurrentBalance current = new CurrentBalance();
		current.setAvailable(true);

		try {
			String response = get("/user/rtb", "accountId", accountId);

			if (response == null || response.isEmpty()) return null;

			JSONObject jcurrent = new JSONObject(response);

			current.setBalance(jcurrent.has("balance") ? jcurrent.getDouble("balance") : 0);
		} catch (IOException ignore) {
			/* the current balance could not be loaded */
			current.setAvailable(false);
		}
		return current;
	}

	/**
	 * This method is to load the account watch lists. Returns {@code null} if the response
	 * is empty.
	 *
	 * @param accountId is the data for the web request.
	 * @return the map of all watchlist entries.
	 */
	public AccountWatchlist getAccountWatchList(long accountId) throws IOException, JSONException, ParseException {
		Map<Object, Object> keyValue = new HashMap<>();
		keyValue.put("accountId", accountId);
		// Sent as the string "true", while other calls pass a boolean. Both encode to
		// "loadQuotes=true".
		keyValue.put("loadQuotes", "true"); // returning quotes data
		String response = get("/user/watchlist", keyValue);

		if (response == null || response.isEmpty()) return null;

		JSONObject jdoc = new JSONObject(response);
		AccountWatchlist watchlist = new AccountWatchlist();

		JSONArray titles = jdoc.has("Titles") ?
				jdoc.getJSONArray("Titles") : null;
		JSONArray entries = jdoc.has("Entries") ?
				jdoc.getJSONArray("Entries") : null;

		Integer defaultTag = null;
		Map<Integer, String> tiles = new TreeMap<>();
		Map<Integer, List<Quote>> allQuote = new HashMap<>();

		if (titles != null) for (int i = 0; i < titles.length(); i++) {
			Integer id = titles.getJSONObject(i).getInt("id");
			String title = titles.getJSONObject(i).getString("title");
			// The default tag is the first title id in response order, not the smallest id. The
			// TreeMap below sorts titles by id only for display order.
			if (defaultTag == null) defaultTag = id;
			tiles.put(id, title);
		}

		if (entries != null) for (int i = 0; i < entries.length(); i++) {
			List<Quote> quoteArrayList = new ArrayList<>();

			// Entries are grouped by watchlistId. The first entry for an id registers it even
			// without a quote, giving an empty list. Later entries without a quote add nothing. A
			// titled list that has no entries has no key in the entry map.
			Integer entryId = entries.getJSONObject(i).getInt("watchlistId");
			// watchlist already known?
			if (allQuote.containsKey(entryId)) {
				if (entries.getJSONObject(i).has("quote"))
				// add on the existing structure
				{
					Objects.requireNonNull(allQuote.get(entryId)).add(
							createQuote(entries.getJSONObject(i).getJSONObject("quote")));
				}
			} else {
				// put new quote data
				if (entries.getJSONObject(i).has("quote"))
					quoteArrayList.add(createQuote(entries.getJSONObject(i).getJSONObject("quote")));
				allQuote.put(entryId, quoteArrayList);
			}
		}
		watchlist.setDefaultTag(defaultTag);
		watchlist.setTitleMap(tiles);
		watchlist.setEntryMap(allQuote);

		return watchlist;
	}

	/**
	 * This method is to create a new watchlist title slot.
	 *
	 * @param title of the new watchlist
	 * @return true if the response is not empty and not "0", false otherwise
	 */
	public Boolean watchlistCreate(String title) throws IOException {
		Map<Object, Object> keyValue = new HashMap<>();
		keyValue.put("Title", title);
		String response = post("/user/watchlist/create", keyValue);

		// Success means any non-empty body other than "0". The sibling watchlist calls instead
		// require the literal text "true".
		return response != null && !response.isEmpty() && !response.equals("0");
	}

	/**
	 * This method is to delete the given watchlist title
	 *
	 * @param listId of the watchlist that is to be removed
	 * @return true if deletion is successful and false otherwise
	 */
	public Boolean watchlistDelete(int listId) throws IOException {
		Map<Object, Object> keyValue = new HashMap<>();
		keyValue.put("ListId", listId);
		final String response = post("/user/watchlist/delete", keyValue);

		if (response == null || response.isEmpty()) return false;
		// Boolean.valueOf is true only for "true", ignoring case. Any other body, such as "1" or a
		// JSON object, counts as failure.
		return Boolean.valueOf(response);
	}

	/**
	 * This method is to rename the given watchlist title
	 *
	 * @param listId  of the watchlist that is to be renamed
	 * @param newName new watchlist name
	 * @return true if the operation is successful and false otherwise
	 */
	public Boolean watchlistRename(int listId, String newName) throws IOException {
		Map<Object, Object> keyValue = new HashMap<>();
		keyValue.put("ListId", listId);
		keyValue.put("Title", newName);
		final String response = post("/user/watchlist/rename", keyValue);

		if (response == null || response.isEmpty()) return false;
		return Boolean.valueOf(response);
	}

	/**
	 * This method is to add an entry to a given watchlist
	 *
	 * @param listId of the watchlist to which the symbol to be added
	 * @param symbol String representation of the symbol
	 * @return true if the operation is successful and false otherwise
	 */
	public Boolean watchlistAddEntry(int listId, String symbol) throws IOException {
		Map<Object, Object> keyValue = new HashMap<>();
		keyValue.put("ListId", listId);
		keyValue.put("Symbol", symbol);
		String response = post("/user/watchlist/addEntry", keyValue);

		if (response == null || response.isEmpty()) return false;
		return Boolean.valueOf(response);
	}

	/**
	 * This method is to delete an entry from a given watchlist
	 *
	 * @param listId of the watchlist from which the symbol is to be removed
	 * @param symbol String representation of the symbol
	 * @return true if the operation is successful and false otherwise
	 */
	public Boolean watchlistRemoveEntry(int listId, String symbol) throws IOException {
		Map<Object, Object> keyValue = new HashMap<>();
		keyValue.put("ListId", listId);
		keyValue.put("Symbol", symbol);
		String response = post("/user/watchlist/removeEntry", keyValue);

		if (response == null || response.isEmpty()) return false;
		return Boolean.valueOf(response);
	}

	/**
	 * Returns equity quotes for the provided symbols.
	 *
	 * @return A List<Quote> of symbol quotes.
	 */
	public List<Quote> getQuotes(String[] symbolStrings) throws IOException, JSONException, ParseException {
		Map<Object, Object> keyValue = new HashMap<>();
		keyValue.put("symbols", TextUtils.join(",", symbolStrings));
			String response = get("/quotes/equity", keyValue);

		if (response == null || response.isEmpty()) return null;
		JSONArray json = new JSONArray(response);

		List<Quote> equityQuotes = new ArrayList<>();
		for (int i = 0, ix = json.length(); i < ix; i++) {
			equityQuotes.add(createQuote(json.getJSONObject(i)));
		}
		return equityQuotes;
	}

	/**
	 * Returns the shortability info of the given symbol.
	 *
	 * @param symbol code to query .
	 */
	public QuoteShortabilityInfo getShortability(String symbol) throws IOException, JSONException {
		QuoteShortabilityInfo shortability = new QuoteShortabilityInfo();
		String response = get("quotes/equity/shortability/" + symbol);

		if (response == null || response.isEmpty()) return null;

		JSONObject jshortability = new JSONObject(response);
		shortability.setShortability((jshortability.has("shortable") && jshortability.getBoolean("shortable")));
		shortability.setLocatedRequired((jshortability.has("locatedRequired") && jshortability.getBoolean("locatedRequired")));
		shortability.setLocated((jshortability.has("located") && jshortability.getBoolean("located")));
		shortability.setRate(jshortability.has("rate") ? jshortability.getDouble("rate") : 0);
		shortability.setShares(jshortability.has("shares") ? jshortability.getLong("shares") : 0);

		return shortability;
	}

	/**
	 * Creates a short option quote.
	 *
	 * @return A {@code List<Quote>} of option's symbol.
	 */
	public List<Quote> getOptions(String[] symbolStrings) throws IOException, JSONException, ParseException {
		Map<Object, Object> keyValue = new HashMap<>();
		keyValue.put("symbols", TextUtils.join(",", symbolStrings));
		String response = get("/quotes/option", keyValue);

		if (response == null || response.isEmpty()) return null;

		JSONArray json = new JSONArray(response);

		List<Quote> optionQuotes = new ArrayList<>();
		for (int i = 0, ix = json.length(); i < ix; i++) {
			optionQuotes.add(createQuote(json.getJSONObject(i)));
		}
		return optionQuotes;
	}

	/**
	 * Creates a short quote option chain.
	 *
	 * @return A List<Quote> of symbol options.
	 */
	public List<Quote> getOptionChain(String symbol, String optionType) throws IOException, JSONException, ParseException {
		List<Quote> optionQuotes = new ArrayList<>();

		String response = get("quotes/option/chain/" + symbol + "/" + optionType);

		if (response == null || response.isEmpty()) return null;

		JSONArray json = new JSONArray(get("quotes/option/chain/" + symbol + "/" + optionType));

		for (int i = 0, ix = json.length(); i < ix; i++) {
			optionQuotes.add(createQuote(json.getJSONObject(i)));
		}
		return optionQuotes;
	}

	/**
	 * Loads the available option chain dates of the given underlying.
	 *
	 * @return An OptionChainDate with the underlying dates.
	 */
	public OptionChainDate getOptionChainDate(String underlyingSymbol) throws IOException, JSONException, ParseException {
		OptionChainDate optionChainDate = new OptionChainDate();

		String response = get("quotes/option/chain/dates/" + underlyingSymbol);

		if (response == null || response.isEmpty()) return null;

		JSONObject json = new JSONObject(response);

		// Each list is set only when its key is present, so absent lists stay as OptionChainDate
		// left them. One unparsable date aborts the whole result with ParseException.
		if (json.has("dates")) {
			JSONArray date = json.getJSONArray("dates");
			List<Date> val = new ArrayList<>();

			for (int i = 0; i < date.length(); i++) {
				String string = date.getString(i);
				val.add(timestamp.parse(string));
			}
			optionChainDate.setDates(val);
		}

		if (json.has("quarterlys")) {
			JSONArray quarterlys = json.getJSONArray("quarterlys");
			List<Date> val = new ArrayList<>();

			for (int i = 0; i < quarterlys.length(); i++) {
				String string = quarterlys.getString(i);
				val.add(timestamp.parse(string));
			}
			optionChainDate.setQuarterlys(val);
		}

		if (json.has("weeklies")) {
			JSONArray weeklies = json.getJSONArray("weeklies");
			List<Date> val = new ArrayList<>();

			for (int i = 0; i < weeklies.length(); i++) {
				String string = weeklies.getString(i);
				val.add(timestamp.parse(string));
			}
			optionChainDate.setWeeklies(val);
		}

		if (json.has("monthlies")) {
			JSONArray monthly = json.getJSONArray("monthlies");
			List<Date> val = new ArrayList<>();

			for (int i = 0; i < monthly.length(); i++) {
				String string = monthly.getString(i);
				val.add(timestamp.parse(string));
			}
			optionChainDate.setMonthlies(val);
		}

		if (json.has("leaps")) {
			JSONArray leap = json.getJSONArray("leaps");
			List<Date> val = new ArrayList<>();

			for (int i = 0; i < leap.length(); i++) {
				String string = leap.getString(i);
				val.add(timestamp.parse(string));
			}
			optionChainDate.setLeaps(val);
		}

		if (json.has("first"))
			optionChainDate.setFirst(timestamp.parse(json.getString("first")));
		return optionChainDate;
	}

	/**
	 * Get user position of an underlying or a specifc option.
	 *
	 * @param symbol   .
	 * @param isOption .
	 * @param accountId    .
	 * @return UserPosition.
	 */
	public UserPosition getUserPosition(String symbol, boolean isOption, long accountId) throws IOException, JSONException {
		UserPosition userPosition = new UserPosition();
		Map<Object, Object> keyValue = new HashMap<>();
		keyValue.put("symbol", symbol);
		keyValue.put("option", isOption);
		keyValue.put("accountId", accountId);
		String response = get("/user/position", keyValue);

		if (response == null || response.isEmpty()) return null;

		JSONObject json = new JSONObject(response);

		userPosition.setTotalLongCash((json.has("totalLongCash") ? json.getInt("totalLongCash") : 0));
		userPosition.setTotalLongMargin((json.has("totalLongMargin") ? json.getInt("totalLongMargin") : 0));
		userPosition.setTotalShort((json.has("totalShort") ? json.getInt("totalShort") : 0));
		return userPosition;
	}

	/**
	 * Returns a list of {@link StockChart} with the intraday prices for the given stock symbol.
	 *
	 * @param symbol String representation of the stock to load.
	 */
	public List<StockChart> getStockChart(String symbol) throws IOException, JSONException, ParseException {
		String response = get("/quotes/equity/intraday", "symbol", symbol);

		if (response == null || response.isEmpty()) return null;

		JSONArray chartArray = new JSONArray(response);

		List<StockChart> chartList = new ArrayList<>();

		for (int i = 0, ix = chartArray.length(); i < ix; i++) {
			StockChart equityPrices = createStock(chartArray.getJSONObject(i));
			if (equityPrices != null)
				chartList.add(equityPrices);
		}
		return chartList;
	}

	/**
	 * Returns a list of {@link StockChart} with the historical prices for the given stock
	 * symbol and range.
	 *
	 * @param symbol String representation of the stock to load.
	 * @param range  on the chart.
	 */
	public List<StockChart> getStockHistoryChart(String symbol, String range) throws IOException, JSONException, ParseException {
		Map<Object, Object> keyValue = new HashMap<>();
		keyValue.put("symbol", symbol);
		keyValue.put("range", range);
		String response = get("/quotes/equity/historical", keyValue);

		if (response == null || response.isEmpty()) return null;

		JSONArray json = new JSONArray(response);

		List<StockChart> equityPricesList = new ArrayList<>();

		for (int i = 0, ix = json.length(); i < ix; i++) {
			StockChart equity = createStock(json.getJSONObject(i));
			if (equity != null)
				equityPricesList.add(equity);
		}
		return equityPricesList;
	}

	/**
	 * Search will return both
	 * for symbols and exact matches and for name matches.
	 *
	 * @param criteria criteria used for default search.
	 */
	public List<Quote> search(String criteria) throws JSONException, IOException, ParseException {
		String response = get("/quotes/search", "criteria", criteria);

		if (response == null || response.isEmpty()) return null;

		JSONArray json = new JSONArray(response);

		List<Quote> stockList = new ArrayList<>();
		for (int i = 0, lx = json.length(); i < lx; i++) {
			Quote obj = createQuote(json.getJSONObject(i));
			stockList.add(obj);
		}
		return stockList;
	}

	/**
	 * Load newsheads based on the given symbol. This method is providing a simple sinopsis for a News
	 * item. Returns {@code null} if the response is empty.
	 *
	 * @param symbol String value used to retrieve symbol's news headline.
	 */
	public List<NewsHeadLine> getNewsHeadLine(String symbol) throws IOException, JSONException, ParseException {
		String response = get("/research/news/ticker/" + symbol);

		if (response == null || response.isEmpty()) return null;

		JSONArray json = new JSONArray(response);
		List<NewsHeadLine> news = new ArrayList<>();
		for (int i = 0, lx = json.length(); i < lx; i++) {
			news.add(createNewsHeadLine(json.getJSONObject(i)));
		}
		return news;
	}

	/**
	 * Load market newsheads, excluding some providers and aggregators. This method is providing a
	 * simple sinopsis for a News item. Returns {@code null} if the response is empty.
	 */
	public List<NewsHeadLine> getMarketNews() throws IOException, JSONException, ParseException {
		// Each clause is a '-' prefix, a filter name, ':' and a comma-separated list, ending with
		// ';'. The whole string travels as one query value, so ':' ',' and ';' are
		// percent-encoded.
		String filter = "-" + FILTER_PROVIDER + ":" + "TENKWIZ_,SEC_____,JAGMEDIA,SINA;" + "-" + FILTER_AGGREGATOR + ":" + "EVENTS__;";
		String response = get("/research/news", "filter", filter);

		if (response == null || response.isEmpty()) return null;

		JSONArray json = new JSONArray(response);
		List<NewsHeadLine> news = new ArrayList<>();
		for (int i = 0, lx = json.length(); i < lx; i++) {
			news.add(createNewsHeadLine(json.getJSONObject(i)));
		}
		return news;
	}

	/**
	 * This method will return {@see News} object for the given newsId. Returns {@code null}
	 * if the response is empty.
	 *
	 * @param newsId is the id used to retrieve a {@link News} object
	 * @return A News object with the given newsId
	 */
	public News getNews(long newsId) throws IOException, JSONException {
		String response = get("/research/news/" + newsId);

		if (response == null || response.isEmpty()) return null;

		JSONObject json = new JSONObject(response);

		News news = new News();

		news.setNewsId(json.has("newsId") ? json.getLong("newsId") : 0);
		news.setHeadLine(json.has("headline") ? json.getString("headline") : null);
		news.setNewsBody(json.has("xmlBody") ? json.getString("xmlBody") : null);
		JSONArray symbol = json.has("symbols") ? json.getJSONArray("symbols") : null;
		// The symbol list is set only for a non-empty array.
		if (symbol != null && symbol.length() > 0) {
			List<String> list = new ArrayList<>();
			for (int i = 0; i < symbol.length(); i++) {
				list.add(symbol.getString(i));
			}
			news.setSymbolList(list);
		}
		return news;
	}

	/**
	 * Internal function for sending equityOrder to whatever endpoint (preview or place)
	 *
	 * @param endpoint Endpoint.
	 * @param order    Equity order.
	 * @return String response from order.
	 */
	private String sendEquityOrder(String endpoint, EquityOrder order, long accountId) throws IOException {
		Map<Object, Object> keyValue = new HashMap<>();
		keyValue.put("Type", order.getOrderType());
		keyValue.put("Trx", order.getTransaction());
		keyValue.put("Qty", order.getQuantity());
		keyValue.put("Symbol", order.getSymbol());
		keyValue.put("FillType", order.getFillType());
		keyValue.put("Validity", order.getValidity());
		keyValue.put("AccountId", accountId);

		// Only priced order types add LimitPx and/or StopPx; any other type sends neither. Values
		// go into the form as their toString().
		switch (order.getOrderType()) {
			case LIMIT:
				keyValue.put("LimitPx", order.getLimitPrice());
				break;
			case STOP:
				keyValue.put("StopPx", order.getStopPrice());
				break;
			case STOP_LIMIT:
				keyValue.put("LimitPx", order.getLimitPrice());
				keyValue.put("StopPx", order.getStopPrice());
				break;
		}
		return post(endpoint, keyValue);
	}

	/**
	 * Internal function for sending option order to whatever endpoint (preview or place)
	 *
	 * @param endpoint    Endpoint.
	 * @param optionOrder Option order.
	 * @return String response from order.
	 */
	private String sendOptionOrder(String endpoint, OptionOrder optionOrder, long accountId) throws IOException {
		Map<Object, Object> keyValue = new HashMap<>();
		keyValue.put("Type", optionOrder.getOrderType());
		keyValue.put("Trx", optionOrder.getTransaction());
		keyValue.put("Qty", optionOrder.getQuantity());
		keyValue.put("Symbol", optionOrder.getSymbol());
		keyValue.put("FillType", optionOrder.getFillType());
		keyValue.put("Validity", optionOrder.getValidity());
		keyValue.put("AccountId", accountId);
		keyValue.put("UnderlyingSymbol", optionOrder.getUnderlyingSymbol());
		keyValue.put("ExpirationDate", optionOrder.getExpirationDate());
		keyValue.put("StrikePrice", optionOrder.getStrikePrice());

		switch (optionOrder.getOrderType()) {
			case LIMIT:
				keyValue.put("LimitPx", optionOrder.getLimitPrice());
				break;
			case STOP:
				keyValue.put("StopPx", optionOrder.getStopPrice());
				break;
			case STOP_LIMIT:
				keyValue.put("LimitPx", optionOrder.getLimitPrice());
				keyValue.put("StopPx", optionOrder.getStopPrice());
				break;
		}
		return post(endpoint, keyValue);
	}

	/**
	 * Internal function for sending a replace order to the replace endpoint
	 *
	 * @param replaceOrder ReplaceOrder.
	 * @return String response from order.
	 */
	private String sendReplaceOrder(ReplaceOrder replaceOrder, long accountId) throws IOException {
		Map<Object, Object> keyValue = new HashMap<>();
		// The replace request identifies the order by its ourRef, sent as "OrderRef".
		keyValue.put("OrderRef", replaceOrder.getOurRef());
		keyValue.put("Qty", replaceOrder.getQuantity());
		keyValue.put("AccountId", accountId);

		switch (replaceOrder.getOrderType()) {
			case LIMIT:
				keyValue.put("LimitPx", replaceOrder.getLimitPrice());
				break;
			case STOP:
				keyValue.put("StopPx", replaceOrder.getStopPrice());
				break;
			case STOP_LIMIT:
				keyValue.put("LimitPx", replaceOrder.getLimitPrice());
				keyValue.put("StopPx", replaceOrder.getStopPrice());
				break;
		}
		return post("/orders/replace", keyValue);
	}

	public Boolean sendToken(String token) throws IOException {
		// An empty or null token returns false without a request.
		if (token == null || token.isEmpty())
			return false;
		Map<Object, Object> keyValue = new HashMap<>();
		keyValue.put("Token", token);
		final String response = post("/user/droid/register", keyValue);

		if (response == null || response.isEmpty())
			return false;
		return Boolean.valueOf(response);
	}

	/**
	 * Performs a HTTP GET request.
	 *
	 * @param endpoint Endpoint.
	 * @return String response from end point.
	 */
	public String get(String endpoint) throws IOException {
		// A null map means no query string is appended.
		return get(endpoint, null);
	}

	/**
	 * Performs a HTTP GET request.
	 *
	 * @param endpoint Endpoint.
	 * @return String response from end point.
	 */
	public String get(String endpoint, String key, Object value) throws IOException {
		Map<Object, Object> keyValue = new HashMap<>();
		keyValue.put(key, value);
		return get(endpoint, keyValue);
	}

	private String constructEndpointRequest(String endpoint, Map<Object, Object> data) {
		// GET endpoints may omit the leading '/', because one is added here; getShortability and
		// the option chain calls rely on this. The POST paths get no such fix, so their endpoints
		// must start with '/'. An empty endpoint throws StringIndexOutOfBoundsException here,
		// before the try in get() that turns failures into IOException.
		if (endpoint.charAt(0) != '/')
			endpoint = "/" + endpoint;
		if (data != null && !data.isEmpty()) {
			endpoint += "?";
			StringBuilder request = new StringBuilder(endpoint);
			// Pairs come out in HashMap iteration order, so parameter order is not fixed. A null
			// key or value is sent as an empty string. For example, {"accountId"=5} gives
			// "/user/balance?accountId=5", and symbols "AAPL,MSFT" gives "symbols=AAPL%2CMSFT".
			for (Iterator<Map.Entry<Object, Object>> it = data.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<Object, Object> entry = it.next();
				request.append(encode(entry.getKey()));
				request.append("=");
				request.append(encode(entry.getValue()));
				if (it.hasNext())
					request.append("&");
			}
			endpoint = request.toString();
		}
		return endpoint;
	}

	private String getResponse(HttpURLConnection connection) throws IOException {
		// get full response
		String content = connection.getContentEncoding();
		try (InputStream is = connection.getInputStream();
			 ByteArrayOutputStream os = new ByteArrayOutputStream()) {

			// The body is decompressed only when Content-Encoding is exactly "gzip". Any other
			// value, or none, is read as plain bytes.
			InputStream stream = GZIP_CONTENT.equals(content) ? new GZIPInputStream(is) : is;
			// allocate buffer
			final byte[] buff = new byte[1024* 1024 /2];
			int read = 0;

			// read contents
			while ((read = stream.read(buff)) != -1) {
				os.write(buff, 0, read);
			}
			// The bytes are decoded with the platform default charset. An empty body becomes null,
			// so callers treat an empty 200 the same as a 204.
			String buffer = os.toString();
			return buffer.isEmpty() ? null : buffer;
		}
	}

	private String getErrorResponse(HttpURLConnection connection) throws IOException {
		// get full response
		String content = connection.getContentEncoding();
		try (InputStream is = GZIP_CONTENT.equals(content) ? new GZIPInputStream(connection.getErrorStream()) : connection.getErrorStream();
			 ByteArrayOutputStream os = new ByteArrayOutputStream()) {

			// allocate buffer
			final byte[] buff = new byte[1024* 1024 /2];
			int read = 0;

			// read contents
			while ((read = is.read(buff)) != -1) {
				os.write(buff, 0, read);
			}
			String buffer = os.toString();
			return buffer.isEmpty() ? null : buffer;
		}
	}

	private String get(String endpoint, Map<Object, Object> data) throws IOException  {
		// A missing token fails before any connection opens. The same rule holds for both post
		// variants.
		if (tokenId == null)
			throw new IOException("The tokenId cannot be null");

		endpoint = constructEndpointRequest(endpoint, data);

		try {
			final URL url = new URL(domain + uri + endpoint);
			final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// These limits are 30 s to connect and 30 s between reads, not 30 s overall.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setUseCaches(false);
			connection.setRequestMethod("GET");
			// The bearer value is the Base64 of tokenId's bytes in the default charset. NO_WRAP
			// keeps it on one line, because a line break would end the header.
			connection.setRequestProperty("Authorization", "Bearer " + Base64.encodeToString(tokenId.getBytes(), Base64.NO_WRAP));
			connection.setRequestProperty("X-API-APP", app);
			// The header value is the SHA-256 hex of the current GMT time, to the second, plus a
			// fixed suffix. It changes every second, and a device clock that is off changes it
			// too.
			connection.setRequestProperty("X-API-TYPE", sha256(gmtFormat.format(new Date()) + "_certified_orbis_app"));
			connection.setRequestProperty("Accept-Encoding", GZIP_CONTENT);
			int code = connection.getResponseCode();
			// An HTTP 500 body is read as JSON, and its "error" string becomes the IOException
			// message the caller sees. A 500 with an empty or non-JSON body fails while parsing
			// and reaches the caller as an IOException with that parse failure's message.
			if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
				String resp = getErrorResponse(connection);
				OrbisApiError apiError = buildError(new JSONObject(resp));
				throw new OrbisApiErrorException(apiError.getMessage());
			} else if (code == HttpURLConnection.HTTP_NO_CONTENT)
				return null;
			else if (code != HttpURLConnection.HTTP_OK) {
				String message = connection.getResponseMessage();
				connection.disconnect();
				throw new IOException("HttpURLConnection error: " + code + "; (" + message + ")");
			}
			return getResponse(connection);
		} catch (OrbisApiErrorException err) {
			Log.w(getClass().getSimpleName(), "OrbisAPI error", err);
			throw new IOException(err.getMessage());
		} catch (Exception err) {
			Log.e(getClass().getSimpleName(), "Http request error: " + domain + uri + endpoint, err);
			throw new IOException(err.getMessage());
		}
	}

	private void setPostFunction(List<ContentValues> list, Map<Object, Object> post) {
		for (Map.Entry<Object, Object> entry : post.entrySet()) {
			final Object key = entry.getKey();
			final Object val = entry.getValue();
			final ContentValues value = new ContentValues();
			// ContentValues serves only as a two-field pair holder under API_KET and API_VALUE;
			// those names are never sent. Null keys or values become "" so URLEncoder.encode never
			// receives null.
			value.put(API_KET, key == null ? "" : key.toString());
			value.put(API_VALUE, val == null ? "" : val.toString());
			list.add(value);
		}
	}

	private String getQuery(List<ContentValues> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (ContentValues pair : params) {
			if (first)
				first = false;
			else
				result.append("&");
			// This builds a form body in UTF-8, joined by '&' in HashMap order. For example,
			// ListId=3 and Title "My List" give "ListId=3&Title=My+List".
			result.append(URLEncoder.encode(pair.getAsString(API_KET), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(pair.getAsString(API_VALUE), "UTF-8"));
		}
		return result.toString();
	}

	private String post(String endpoint, Map<Object, Object> data) throws IOException {
		if (tokenId == null)
			throw new IOException("The tokenId cannot be null");

		List<ContentValues> posts = new ArrayList<>();
		setPostFunction(posts, data);

		HttpURLConnection connection = null;
		try {
			final URL url = new URL(domain + uri + endpoint);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Authorization", "Bearer " + Base64.encodeToString(tokenId.getBytes(), Base64.NO_WRAP));
			connection.setRequestProperty("X-API-APP", app);
			connection.setRequestProperty("X-API-TYPE", sha256(gmtFormat.format(new Date()) + "_certified_orbis_app"));
			connection.setRequestProperty("Accept-Encoding", GZIP_CONTENT);
			try (OutputStream os = connection.getOutputStream();
				 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
				writer.write(getQuery(posts));
				writer.flush();
			}
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
				String resp = getErrorResponse(connection);
				OrbisApiError apiError = buildError(new JSONObject(resp));
				throw new OrbisApiErrorException(apiError.getMessage());
			} else if (code == HttpURLConnection.HTTP_NO_CONTENT)
				throw new OrbisApiNoContentException("No Content");
			else if (code != HttpURLConnection.HTTP_OK) {
				String message = connection.getResponseMessage();
				connection.disconnect();
				throw new IOException("HttpURLConnection error: " + code + "; (" + message + ")");
			}
			return getResponse(connection);
		} catch (OrbisApiNoContentException ignore) {
			return null;
		} catch (OrbisApiErrorException err) {
			Log.w(getClass().getSimpleName(), err);
			throw new IOException(err.getMessage());
		} catch (Exception err) {
			Log.w(getClass().getSimpleName(), err);
			Log.i(getClass().getSimpleName(), "Http request error: " + domain + uri + endpoint);
			throw new IOException();
		}
	}

	private OrbisApiError buildError(JSONObject jdoc) throws JSONException {
		OrbisApiError apiError = new OrbisApiError();
		if (jdoc.has("error")) // String error message
			apiError.setMessage(jdoc.getString("error"));
		return apiError;
	}

	public SpreadOrderPreviewResponse previewOptionMultileg(SpreadOptionTraderOrderItem multilegOrderItem) throws IOException {
		// The same date pattern, with no zone, is used both to write the request and to read the
		// response.
		Gson gson = new GsonBuilder()
				.setDateFormat(jsonDateFormat)
				.create();

		String jsonStr = gson.toJson(multilegOrderItem);
		String response = post("/orders/v2/preview/options/multileg", jsonStr);
		if (response == null || response.isEmpty())
			return null;

		return gson.fromJson(Objects.requireNonNull(response), SpreadOrderPreviewResponse.class);
	}

	public SpreadOrderPlaceResponse placeOptionMultileg(SpreadOptionTraderOrderItem multilegOrderItem) throws IOException {
		Gson gson = new GsonBuilder()
				.setDateFormat(jsonDateFormat)
				.create();

		String jsonStr = gson.toJson(multilegOrderItem);
		String response = post("/orders/v2/place/options/multileg", jsonStr);

		if (response == null || response.isEmpty())
			return null;

		return gson.fromJson(Objects.requireNonNull(response), SpreadOrderPlaceResponse.class);
	}

	private String post(String endpoint, String data) throws IOException {
		if (tokenId == null)
			throw new IOException("The tokenId cannot be null");

		HttpURLConnection connection = null;
		try {
			final URL url = new URL(domain + uri + endpoint);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Authorization", "Bearer " + Base64.encodeToString(tokenId.getBytes(), Base64.NO_WRAP));
			connection.setRequestProperty("X-API-APP", app);
			connection.setRequestProperty("X-API-TYPE", sha256(gmtFormat.format(new Date()) + "_certified_orbis_app"));
			// The JSON POST sets no Accept-Encoding, and the body below is read without gzip
			// handling.
			connection.setRequestProperty("Content-Type", "application/json");

			try (OutputStream os = connection.getOutputStream();
				 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
				writer.write(data);
				writer.flush();
			}

			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
				String resp = getErrorResponse(connection);
				OrbisApiError apiError = buildError(new JSONObject(resp));
				throw new OrbisApiErrorException(apiError.getMessage());
			} else if (code == HttpURLConnection.HTTP_NO_CONTENT)
				throw new OrbisApiNoContentException("No Content");
			else if (code != HttpURLConnection.HTTP_OK) {
				String message = connection.getResponseMessage();
				connection.disconnect();
				throw new IOException("HttpURLConnection error: " + code + "; (" + message + ")");
			}

			try (InputStream is = connection.getInputStream();
				 ByteArrayOutputStream os2 = new ByteArrayOutputStream()) {
				// allocate buffer
				final byte[] buff = new byte[1024* 1024 /2];
				int read = 0;
				// read contents
				while ((read = is.read(buff)) != -1) os2.write(buff, 0, read);
				String buffer = os2.toString();
				return buffer.isEmpty() ? null : buffer;
			}
		} catch (OrbisApiNoContentException ignore) {
			return null;
		} catch (OrbisApiErrorException err) {
			Log.w(getClass().getSimpleName(), err);
			throw new IOException(err.getMessage());
		} catch (Exception err) {
			Log.w(getClass().getSimpleName(), err);
			Log.i(getClass().getSimpleName(), "Http request error: " + domain + uri + endpoint);
			throw new IOException();
		}
	}

	/**
	 * Produce an SHA-256 hash on the given string.
	 *
	 * @param s the source string
	 * @return the hexadecimal representation of the SHA-256 hash
	 */
	private String sha256(final String s) {
		if (s == null) return null;
		// The input here is the GMT time plus ASCII text, so ISO-8859-1 bytes equal UTF-8 bytes
		// and the hash does not depend on the charset.
		return sha256(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Produce an SHA-256 hash on the given byte array.
	 *
	 * @param data the source bytes
	 * @return the hexadecimal representation of the SHA-256 hash
	 */
	private String sha256(final byte[] data) {
		if (data == null) return null;
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
			digest.update(data);
			return toHexString(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			// A null return here makes the X-API-TYPE header value null.
			return null;
		}
	}

	/**
	 * Convert a byte array to a hexadecimal string.
	 *
	 * @param data the byte array
	 * @return the hexadecimal string
	 */
	private String toHexString(final byte[] data) {
		StringBuilder buff = new StringBuilder(data.length * 2);
		for (byte b : data) {
			int b1 = b;
			if (b1 < 0)
				b1 = b1 & 255;
			// Masking with 255 turns a negative byte into 0..255 before splitting it into two hex
			// digits. For example, byte -1 becomes 255 and gives "ff", and byte 0x0A gives "0a".
			// Every byte always yields exactly two characters, so a SHA-256 digest gives 64.
			buff.append(HEX_DIGITS.charAt(b1 >>> 4)).append(HEX_DIGITS.charAt(b1 & 0xf));
		}
		return buff.toString();
	}

	private String encode(Object object) {
		if (object == null)
			return "";
		try {
			// Query strings are encoded as ISO-8859-1, while POST bodies in getQuery use UTF-8. A
			// character outside Latin-1 therefore does not encode the same way in the two paths.
			return URLEncoder.encode(object.toString(), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return object.toString();
		}
	}

	private Order createOrder(JSONObject obj) throws JSONException, ParseException {
		Order order = new Order();
		// This reads the order fields in order. symbol, option and underlyingSymbol must be set
		// before the fallback quote below copies them.
		order.setOurRef(obj.has("ourRef") ? obj.getString("ourRef") : null);
		order.setSymbol(obj.has("symbol") ? obj.getString("symbol") : null);
		order.setQuantity(obj.has("quantity") ? obj.getDouble("quantity") : 0);
		order.setExecQty(obj.has("execQty") ? obj.getDouble("execQty") : 0);
		order.setExecPx(obj.has("execPx") ? obj.getDouble("execPx") : 0);
		order.setStopPx(obj.has("stopPx") ? obj.getDouble("stopPx") : 0);
		order.setLimitPx(obj.has("limitPx") ? obj.getDouble("limitPx") : 0);
		order.setOrderType(OrderType.getOrderTypeByString(obj.has("orderType") ? obj.getString("orderType") : null));
		order.setTranslatedStatus(obj.has("translatedStatus") ? obj.getString("translatedStatus") : null);
		order.setExpectedPx(obj.has("expectedPx") ? obj.getDouble("expectedPx") : 0);
		order.setCancelable(obj.has("cancelable") && obj.getBoolean("cancelable"));
		order.setCompanyName(obj.has("companyName") ? obj.getString("companyName") : null);
		order.setValidity(obj.has("validity") ? obj.getString("validity") : null);
		order.setAon(obj.has("aon") ? obj.getInt("aon") : 0);
		order.setUnderlyingSymbol(obj.has("underlyingSymbol") ? obj.getString("underlyingSymbol") : null);
		order.setRemainingQty(obj.has("remainingQty") ? obj.getDouble("remainingQty") : 0);
		order.setExpectedPx(obj.has("expectedPx") ? obj.getDouble("expectedPx") : 0);
		order.setOption(obj.has("option") && obj.getBoolean("option"));
		order.setActualTransaction(obj.has("actualTransaction") ? Transaction.fromCode(obj.getString("actualTransaction")) : null);
		order.setReplaceable(obj.has("replaceable") && obj.getBoolean("replaceable"));
		// An order without "noLegs" counts as one leg.
		order.setNoLegs(obj.has("noLegs") ? obj.getInt("noLegs") : 1);
		order.setProfitLoss(obj.has("profitLoss") ? obj.getDouble("profitLoss") : 0);

		// Every Order gets a Quote built from its own fields. It is replaced only when the
		// response carries "quote", so getQuote() is never null here.
		Quote quote = new Quote();
		quote.setSymbol(order.getSymbol());
		quote.setOption(order.isOption());
		quote.setUnderlyingSymbol(order.getUnderlyingSymbol());
		order.setQuote(quote);

		if (obj.has("createDate"))
		   order.setCreateDate(timestamp.parse(obj.getString("createDate")));

		if (obj.has("executedDate"))
			order.setExecutedDate(timestamp.parse(obj.getString("executedDate")));

		if (obj.has("quote"))
			order.setQuote(createQuote(obj.getJSONObject("quote")));

		List<Order> array = new ArrayList<>();
		// Legs are parsed by the same method, so nested legs recurse. getOrderLegs() is always a
		// list, and it is empty when "orderLegs" is absent.
		if (obj.has("orderLegs")) {
			JSONArray orderLegs = obj.getJSONArray("orderLegs");
			for (int i = 0, ix = orderLegs.length(); i < ix; i++) {
				array.add(createOrder(orderLegs.getJSONObject(i)));
			}
		}
		order.setOrderLegs(array);
		return order;
	}

	private Quote createQuote(JSONObject json) throws JSONException, ParseException {
		Quote quote = new Quote();
		quote.setSymbol(json.has("symbol") ? json.getString("symbol") : null);
		quote.setCompanyName(json.has("companyName") ? json.getString("companyName") : null);
		quote.setIsin(json.has("isin") ? json.getString("isin") : null);
		quote.setCusip(json.has("cusip") ? json.getString("cusip") : null);
		quote.setCountry(json.has("country") ? json.getString("country") : null);
		quote.setLastPrice(json.has("lastPrice") ? json.getDouble("lastPrice") : 0);
		quote.setChange(json.has("change") ? json.getDouble("change") : 0);
		quote.setChangePercent(json.has("changePercent") ? json.getDouble("changePercent") : 0);
		quote.setVolume(json.has("volume") ? json.getLong("volume") : 0);
		quote.setPrecision(json.has("precision") ? json.getInt("precision") : 0);
		quote.setBid(json.has("bid") ? json.getDouble("bid") : 0);
		quote.setBidSize(json.has("bidSize") ? json.getInt("bidSize") : 0);
		quote.setAskSize(json.has("askSize") ? json.getInt("askSize") : 0);
		quote.setAsk(json.has("ask") ? json.getDouble("ask") : 0);
		quote.setYesterdayClose(json.has("yesterdayClose") ? json.getDouble("yesterdayClose") : 0);
		quote.setOpeningPrice(json.has("openingPrice") ? json.getDouble("openingPrice") : 0);
		quote.setDayHigh(json.has("dayHigh") ? json.getDouble("dayHigh") : 0);
		quote.setDayLow(json.has("dayLow") ? json.getDouble("dayLow") : 0);
		quote.setAverageVolume30(json.has("averageVolume30") ? json.getLong("averageVolume30") : 0);
		quote.setMarketCap(json.has("marketCap") ? json.getDouble("marketCap") : 0);
		quote.setPutOrCall(json.has("putOrCall") ? PutOrCall.fromCode(json.getString("putOrCall")) : null);
		quote.setUnderlyingSymbol(json.has("underlyingSymbol") ? json.getString("underlyingSymbol") : null);
		quote.setStrikePrice(json.has("strikePrice") ? json.getDouble("strikePrice") : 0);
		quote.setMic(json.has("mic") ? json.getString("mic") : null);
		quote.setLow52week(json.has("low52week") ? json.getDouble("low52week") : 0);
		quote.setHigh52week(json.has("high52week") ? json.getDouble("high52week") : 0);
		quote.setPriceEarningRatio(json.has("priceEarningRatio") ? json.getDouble("priceEarningRatio") : 0);
		quote.setTrailing12MonthsEps(json.has("trailing12MonthsEps") ? json.getDouble("trailing12MonthsEps") : 0);
		// "option" must be set before the region block below. It picks which regional code table
		// decodes bidRegion, askRegion and tradeRegion.
		quote.setOption(json.has("option") && json.getBoolean("option"));
		quote.setNotFound(json.has("notFound") && json.getBoolean("notFound"));
		quote.setOpenInterest(json.has("openInterest") ? json.getDouble("openInterest") : 0);
		quote.setContractSize(json.has("contractSize") ? json.getLong("contractSize") : 0);
		quote.setOwnStock(json.has("ownStock") && json.getBoolean("ownStock"));
		quote.setSymbolMarket(json.has("symbolMarket") ? SymbolMarket.getSymbolMarket(json.getString("symbolMarket")) : null);
		quote.setRootSymbol(json.has("rootSymbol") ? json.getString("rootSymbol") : null);
		// The source code is lowercased before lookup, so the server's case does not matter.
		quote.setQuoteSource(json.has("source") ? QuoteSource.fromCode(json.getString("source").toLowerCase()) : null);
		// optBoolean yields false when "crypto" is absent, instead of throwing.
		quote.setCrypto(json.optBoolean("crypto"));

		JSONObject bid = json.has("bidRegion") ? json.getJSONObject("bidRegion") : null;
		JSONObject ask = json.has("askRegion") ? json.getJSONObject("askRegion") : null;
		JSONObject trd = json.has("tradeRegion") ? json.getJSONObject("tradeRegion") : null;
		if (quote.isOption()) {
			quote.setBidRegionCode(bid != null && bid.has("code") ? OptionsRegionalMarketCode.fromCode(bid.getString("code")) : null);
			quote.setAskRegionCode(ask != null && ask.has("code") ? OptionsRegionalMarketCode.fromCode(ask.getString("code")) : null);
			quote.setTradeRegionCode(trd != null && trd.has("code") ? OptionsRegionalMarketCode.fromCode(trd.getString("code")) : null);
		} else {
			quote.setBidRegionCode(bid != null && bid.has("code") ? EquityRegionalMarketCode.fromCode(bid.getString("code")) : null);
			quote.setAskRegionCode(ask != null && ask.has("code") ? EquityRegionalMarketCode.fromCode(ask.getString("code")) : null);
			quote.setTradeRegionCode(trd != null && trd.has("code") ? EquityRegionalMarketCode.fromCode(trd.getString("code")) : null);
		}

		if (json.has("expirationDate"))
			quote.setExpirationDate(timestamp.parse(json.getString("expirationDate")));
		return quote;
	}

	private StockChart createStock(JSONObject object) throws JSONException, ParseException {
		// Points without "price" return null, and both chart loaders skip them. A chart may
		// therefore hold fewer points than the response array.
		if (!object.has("price"))
			return null; // invalid candlestick
		StockChart stockChart = new StockChart();
		stockChart.setPrice(object.has("price") ? object.getDouble("price") : 0);
		if (object.has("date"))
			stockChart.setDate(timestamp.parse(object.getString("date")));
		return stockChart;
	}

	private UserAccount createAccount(JSONObject object) throws JSONException {
		UserAccount account = new UserAccount();
		account.setAccountNumber(object.has("accountNumber") ? object.getString("accountNumber") : null);
		account.setAccountId(object.has("accountId") ? object.getInt("accountId") : 0);
		account.setFullName(object.has("fullName") ? object.getString("fullName") : null);
		account.setOptionLevel(object.has("optionLevel") ? object.getInt("optionLevel") : 0);
		try {
			// A missing classification, or one that matches no AccountClassification constant,
			// falls back to CASH.
			account.setAccountClassification(AccountClassification.valueOf(object.has("accountClassification") ? object.getString("accountClassification") : null));
		} catch (IllegalArgumentException | NullPointerException | JSONException ignore) {
			account.setAccountClassification(AccountClassification.CASH);
		}
		return account;
	}

	private NewsHeadLine createNewsHeadLine(JSONObject object) throws JSONException, ParseException {
		NewsHeadLine headline = new NewsHeadLine();
		headline.setLinkOnly(object.has("linkOnly") && object.getBoolean("linkOnly"));
		// "body" is taken as the news URL only for link-only headlines.
		if (object.has("linkOnly") && object.getBoolean("linkOnly"))
			headline.setNewsUrl(object.has("body") ? object.getString("body") : null);
		headline.setNewsId(object.has("newsId") ? object.getLong("newsId") : 0);
		headline.setHeadLine(object.has("headline") ? object.getString("headline") : null);
		headline.setNewsBody(object.has("xmlBody") ? object.getString("xmlBody") : null);
		if (object.has("createdOn"))
			headline.setCreatedOn(timestamp.parse(object.getString("createdOn")));
		return headline;
	}
}
