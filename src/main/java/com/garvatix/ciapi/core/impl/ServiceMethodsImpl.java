/*
 * Builds the REST requests behind the ServiceMethods interface. Each method turns its arguments
 * into a relative path and, for POST calls, a JSON body. It then hands both to the caller-supplied
 * JsonApi, which returns the response parsed into the requested class. The class holds no fields,
 * so one instance can serve any number of sessions, and a call's only inputs are its arguments,
 * the JsonApi passed in and, for the DMA cancel, DmaUtils.INSTANCE. Bodies are either a whole
 * request DTO serialized by Gson or a JsonObject assembled field by field. Path values are mostly
 * inserted by replacing {placeholder} tokens with URLEncoder output, and a few are appended as
 * they are.
 */
package com.garvatix.ciapi.core.impl;

import android.content.Context;
import android.text.TextUtils;

import com.garvatix.ciapi.core.ServiceMethods;
import com.garvatix.ciapi.core.dto.AccountInformationResponseDTO;
import com.garvatix.ciapi.core.dto.Api2FACodeRequestDTO;
import com.garvatix.ciapi.core.dto.Api2FACodeResponseDTO;
import com.garvatix.ciapi.core.dto.ApiChangePasswordResponseDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountMarginResponseDTO;
import com.garvatix.ciapi.core.dto.ApiClientApplicationMessageTranslationRequestDTO;
import com.garvatix.ciapi.core.dto.ApiDeleteWatchlistRequestDTO;
import com.garvatix.ciapi.core.dto.ApiDeleteWatchlistResponseDTO;
import com.garvatix.ciapi.core.dto.ApiDmaNewTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiLogOffResponseDTO;
import com.garvatix.ciapi.core.dto.ApiLogOnRequest;
import com.garvatix.ciapi.core.dto.ApiLogOnResponseDTO;
import com.garvatix.ciapi.core.dto.ApiLookupResponseDTO;
import com.garvatix.ciapi.core.dto.ApiSaveWatchlistRequestDTO;
import com.garvatix.ciapi.core.dto.ApiSaveWatchlistResponseDTO;
import com.garvatix.ciapi.core.dto.ApiSimulateTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiStatisticsPerformanceRequestDTO;
import com.garvatix.ciapi.core.dto.ApiTradeDmaOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiVerify2FaRequestDTO;
import com.garvatix.ciapi.core.dto.BannersResponseDTO;
import com.garvatix.ciapi.core.dto.ClientMessageSubmitResponseDTO;
import com.garvatix.ciapi.core.dto.ClientMessagesResponseDTO;
import com.garvatix.ciapi.core.dto.ClientPreferenceRequestDTO;
import com.garvatix.ciapi.core.dto.ClientPreferencesRequestDTO;
import com.garvatix.ciapi.core.dto.ConversionRateFXMarketsResponseDTO;
import com.garvatix.ciapi.core.dto.DmaNewOrderRequestDTO;
import com.garvatix.ciapi.core.dto.FullMarketInformationSearchWithoutTagsResponseDTO;
import com.garvatix.ciapi.core.dto.GetClientPreferencesResponseDTO;
import com.garvatix.ciapi.core.dto.GetKalturaListReponseDTO;
import com.garvatix.ciapi.core.dto.GetPriceBarResponseDTO;
import com.garvatix.ciapi.core.dto.GetVersionInformationResponseDTO;
import com.garvatix.ciapi.core.dto.KnockoutMinDistanceResponseDTO;
import com.garvatix.ciapi.core.dto.ListActiveDmaOrdersResponseDTO;
import com.garvatix.ciapi.core.dto.ListActiveOrdersResponseDTO;
import com.garvatix.ciapi.core.dto.ListMarketInformationResponseDTO;
import com.garvatix.ciapi.core.dto.ListStopLimitOrderHistoryResponseDTO;
import com.garvatix.ciapi.core.dto.ListTradeHistoryResponseDTO;
import com.garvatix.ciapi.core.dto.ListWatchlistResponseDTO;
import com.garvatix.ciapi.core.dto.MarketInformationTagLookupResponseDTO;
import com.garvatix.ciapi.core.dto.NewStopLimitOrderRequestDTO;
import com.garvatix.ciapi.core.dto.NewTradeOrderRequestDTO;
import com.garvatix.ciapi.core.dto.PriceAlertResponseDTO;
import com.garvatix.ciapi.core.dto.SaveAlertRequestDTO;
import com.garvatix.ciapi.core.dto.SaveClientPreferenceRequestDTO;
import com.garvatix.ciapi.core.dto.StartSessionResponseDTO;
import com.garvatix.ciapi.core.dto.StartWidgetSessionResponseDTO;
import com.garvatix.ciapi.core.dto.UpdateDeleteClientPreferenceResponseDTO;
import com.garvatix.ciapi.core.dto.UpdateTradeOrderRequestDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ifx.bean.MessageTranslationsResponseDTO;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.DmaUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;

import org.json.JSONObject;

public class ServiceMethodsImpl implements ServiceMethods {
    /**
     * Every DTO serialized in this class goes through the Gson configured by CommonController, so
     * field naming and adapters match the rest of the app. The one exception is
     * postAppPerformance, which builds a plain Gson.
     */
    private static Gson createGson() {
        return CommonController.createGson();
    }

    @Override
    public ApiLogOnResponseDTO LogOn(ApiLogOnRequest request, JsonApi jsonApi) throws ApiException {
        // The path resolves to "session/", with the trailing slash. The log-on call posts to that
        // bare resource, while the other session calls add a sub-path.
        String pathAdjusted = "session".replaceAll("\\+", "%20");
        pathAdjusted += "/";
        String bodyStr;
        {
            JsonObject object = new JsonObject();
            // Concatenating with "" turns a null getter result into the literal text "null" rather
            // than omitting the field or sending JSON null. The same applies to all five fields.
            object.addProperty("UserName", "" + request.getUserName());
            object.addProperty("Password", "" + request.getPassword());
            object.addProperty("AppKey", "" + request.getAppKey());
            object.addProperty("AppComments", "" + request.getAppComments());
            object.addProperty("AppVersion", "" + request.getAppVersion());
            bodyStr = object.toString();
        }
        return jsonApi.callPostMethod(pathAdjusted, bodyStr, ApiLogOnResponseDTO.class);
    }

    @Override
    public ApiLogOnResponseDTO VerifyAuthCode(ApiVerify2FaRequestDTO authCodeRequest, JsonApi jsonApi) throws ApiException {
        // The whole 2FA request DTO becomes the body. The response reuses the log-on DTO type, so
        // a verified code yields the same session data as LogOn.
        String bodyStr = createGson().toJson(authCodeRequest);
        String path = "session";
        path += "/2FA/VerifyAuthCode";
        return jsonApi.callPostMethod(path, bodyStr, ApiLogOnResponseDTO.class);
    }

    @Override
    public ApiLogOffResponseDTO DeleteSession(String UserName, String Session, JsonApi jsonApi) throws ApiException {

        String pathAdjusted = "session".replaceAll("\\+", "%20");
        pathAdjusted += "/deleteSession";
        String bodyStr;
        {
            JsonObject object = new JsonObject();
            // The keys here are lower camel case ("userName", "session"), unlike the capitalised
            // keys LogOn sends. The server's spelling must be kept as is.
            object.addProperty("userName", "" + UserName);
            object.addProperty("session", "" + Session);
            bodyStr = object.toString();
        }
        return jsonApi.callPostMethod(pathAdjusted, bodyStr, ApiLogOffResponseDTO.class);
    }

    @Override
    public Api2FACodeResponseDTO Send2FAVerificationCode(Api2FACodeRequestDTO authCodeRequest, JsonApi jsonApi) throws ApiException {
        String bodyStr = createGson().toJson(authCodeRequest);
        // The token goes into the path as well as the body. For example, a token "a b" is encoded
        // to "a+b", giving "session/2FA/Token/a+b/Code". A null token makes URLEncoder.encode
        // throw before any request is made.
        String path = "session" + String.format("/2FA/Token/%s/Code", URLEncoder.encode(authCodeRequest.getToken()));
        return jsonApi.callPostMethod(path, bodyStr, Api2FACodeResponseDTO.class);
    }

    @Override
    public ApiChangePasswordResponseDTO ChangePassword(String OldPassword, String NewPassword, String UserName, String Session, JsonApi jsonApi) throws ApiException {

        String pathAdjusted = "session".replaceAll("\\+", "%20");
        pathAdjusted += "/changePassword";
        String bodyStr;
        {
            JsonObject object = new JsonObject();
            // Gson's addProperty turns a null String into JSON null. Unlike LogOn, a missing value
            // here is therefore not sent as the text "null".
            object.addProperty("Password", OldPassword);
            object.addProperty("NewPassword", NewPassword);
            object.addProperty("UserName", UserName);
            bodyStr = object.toString();
        }
        return jsonApi.callPostMethod(pathAdjusted, bodyStr, ApiChangePasswordResponseDTO.class);
    }

    @Override
    public GetPriceBarResponseDTO GetPriceBars(String MarketId, String Interval, int Span, String PriceBars, String PriceType, JsonApi jsonApi) throws ApiException {

        // replaceAll binds to the template literal alone, before concatenation and before any
        // substitution. Pluses that URLEncoder later produces for spaces therefore stay as "+" in
        // the query.
        String pathAdjusted = "market"
                + "/{marketId}/barhistory?interval={interval}&span={span}&pricebars={priceBars}&pricetype={priceType}"
                .replaceAll("\\+", "%20");
        // Each placeholder is swapped for the URL-encoded value. For example, MarketId "400",
        // Interval "MINUTE", Span 5, PriceBars "100" and PriceType "BID" give
        // "market/400/barhistory?interval=MINUTE&span=5&pricebars=100&pricetype=BID". PriceType is
        // the only argument not prefixed with "", so a null PriceType throws instead of becoming
        // "null".
        pathAdjusted = pathAdjusted
                .replace("{marketId}", URLEncoder.encode("" + MarketId))
                .replace("{interval}", URLEncoder
                        .encode("" + Interval))
                .replace("{span}", URLEncoder.encode("" + Span))
                .replace("{priceBars}", URLEncoder.encode("" + PriceBars))
                .replace("{priceType}",
                        String.format("%s", URLEncoder.encode(PriceType)));

        return jsonApi.callGetMethod(pathAdjusted, GetPriceBarResponseDTO.class);
    }

    @Override
    public ListMarketInformationResponseDTO ListMarketInformation(int[] MarketIds, String tradingAccountId, JsonApi jsonApi) throws ApiException {

        String pathAdjusted = "market".replaceAll("\\+", "%20");
        pathAdjusted += "/information";
        JsonObject bodyJsonObject;
        {
            JsonObject object = new JsonObject();
            JsonArray jsonArray = new JsonArray();
            // MarketIds must not be null, because the for-each would throw. An empty array still
            // sends "MarketIds": [] to the server.
            for (int i : MarketIds) {
                jsonArray.add(new JsonPrimitive(i));
            }
            object.add("MarketIds", jsonArray);
            // The account id is added only when it is non-null and non-empty, under the lower-case
            // key "tradingaccountid".
            if (tradingAccountId != null && !"".equals(tradingAccountId)) {
                object.add("tradingaccountid", new JsonPrimitive(tradingAccountId));
            }
            bodyJsonObject = object;
        }
        // This overload of callPostMethod takes the JsonObject itself rather than its string form.
        return jsonApi.callPostMethod(pathAdjusted, bodyJsonObject, ListMarketInformationResponseDTO.class);
    }

    @Override
    public ConversionRateFXMarketsResponseDTO ListConversionRateFXMarkets(JsonApi jsonApi) throws ApiException {

        String path = "market";
        path += "/conversionratefxmarkets";
        return jsonApi.callGetMethod(path, ConversionRateFXMarketsResponseDTO.class);
    }

    @Override
    public ApiTradeOrderResponseDTO CancelOrder(int OrderId, String tradingAccountId, JsonApi jsonApi) throws ApiException {

        String pathAdjusted = "order".replaceAll("\\+", "%20");
        pathAdjusted += "/cancel";
        JsonObject bodyJsonObject;
        {
            JsonObject object = new JsonObject();
            // The body looks like {"OrderId":123,"tradingAccountId":"42"}. The account key is left
            // out when the id is null or empty.
            object.addProperty("OrderId", OrderId);
            if (tradingAccountId != null && !"".equals(tradingAccountId)) {
                object.addProperty("tradingAccountId", tradingAccountId);
            }
            bodyJsonObject = object;
        }
        return jsonApi.callPostMethod(pathAdjusted, bodyJsonObject.toString(), ApiTradeOrderResponseDTO.class);
    }

    @Override
    public ListActiveOrdersResponseDTO ListActiveOrders(String TradingAccountId, JsonApi jsonApi) throws ApiException {

        // The flag guards both the query and the body, so URLEncoder never receives a null id.
        boolean hasTradingAccountId = false;
        if (TradingAccountId != null && TradingAccountId.length() > 0)
            hasTradingAccountId = true;
        String path = "order";
        // With id "42" the path is "order/activeorders?TradingAccountId=42". Without an id it is
        // "order/activeorders" and the body is just "{}". The id, when present, travels in both
        // the query string and the POST body.
        path += hasTradingAccountId ? ("/activeorders?TradingAccountId={tradingAccountId}")
                .replace("{tradingAccountId}", URLEncoder.encode(TradingAccountId)) : "/activeorders";
        String bodyStr;
        {
            JsonObject object = new JsonObject();
            if (hasTradingAccountId)
                object.addProperty("TradingAccountId", TradingAccountId);
            bodyStr = object.toString();
        }
        return jsonApi.callPostMethod(path, bodyStr, ListActiveOrdersResponseDTO.class);
    }

    @Override
    public ListActiveDmaOrdersResponseDTO listActiveDmaOrders(String TradingAccountId, JsonApi jsonApi) throws ApiException {
        // The check fails fast with an ApiException before any network call, so callers see the
        // same exception type as for server errors.
        if (TradingAccountId == null || TradingAccountId.isEmpty())
            throw new ApiException("tradingAccountId is null or empty", "");
        // The id is appended without URL encoding, and the request is a GET, unlike the POST used
        // by ListActiveOrders.
        return jsonApi.callGetMethod("dma/getactiveorders?TradingAccountId=" + TradingAccountId, ListActiveDmaOrdersResponseDTO.class);
    }

    @Override
    public ApiTradeDmaOrderResponseDTO cancelDmaOrder(String clientOrderId, int marketId, int tradingAccountId, JsonApi jsonApi) throws ApiException {
        JsonObject body = new JsonObject();
        body.addProperty("clientOrderId", clientOrderId);
        body.addProperty("marketId", marketId);
        body.addProperty("tradingAccountId", tradingAccountId);
        // The cancel id is read from DmaUtils.INSTANCE at the moment of the call and sent
        // alongside the original clientOrderId.
        body.addProperty("cancelClientOrderId", DmaUtils.INSTANCE.getCancelClientOrderId());

        return jsonApi.callPostMethod("dma/cancelOrder", body.toString(), ApiTradeDmaOrderResponseDTO.class);
    }

    @Override
    public ApiDmaNewTradeOrderResponseDTO dmaNewTradeOrder(DmaNewOrderRequestDTO newTradeOrderRequestDTO, JsonApi jsonApi) throws ApiException {
        Gson gson = createGson();

        // The DMA order DTO is serialized whole. Any field naming comes from the shared Gson
        // configuration.
        String bodyStr = gson.toJson(newTradeOrderRequestDTO);
        String path = "dma/neworder";
        return jsonApi.callPostMethod(path, bodyStr, ApiDmaNewTradeOrderResponseDTO.class);

    }

    @Override
    public ListTradeHistoryResponseDTO ListTradeHistory(String TradingAccountId, int MaxResults, JsonApi jsonApi) throws ApiException {

        boolean hasTradingAccountId = false;
        if (TradingAccountId != null && TradingAccountId.length() > 0)
            hasTradingAccountId = true;
        String path = "order";
        // The account replace sits inside the true branch only, so encode is never called on a
        // null id. The outer replace for {maxResults} then runs on whichever template was chosen.
        // For example, "42" with 20 gives "order/tradehistory?TradingAccountId=42&MaxResults=20",
        // and null with 20 gives "order/tradehistory?MaxResults=20".
        path += (hasTradingAccountId ? "/tradehistory?TradingAccountId={tradingAccountId}&MaxResults={maxResults}"
                .replace("{tradingAccountId}", URLEncoder.encode(TradingAccountId))
                : "/tradehistory?MaxResults={maxResults}").replace("{maxResults}",
                URLEncoder.encode("" + MaxResults));

        return jsonApi.callGetMethod(path, ListTradeHistoryResponseDTO.class);
    }

    @Override
    public ListStopLimitOrderHistoryResponseDTO ListStopLimitOrderHistory(String TradingAccountId, int MaxResults, JsonApi jsonApi) throws ApiException {

        boolean hasTradingAccountId = false;
        if (TradingAccountId != null && TradingAccountId.length() > 0)
            hasTradingAccountId = true;
        String path = "order";
        // This follows the same branch structure as ListTradeHistory. For example, "" with 50
        // gives "order/stoplimitorderhistory?MaxResults=50".
        path += (hasTradingAccountId ? "/stoplimitorderhistory?TradingAccountId={tradingAccountId}&MaxResults={maxResults}"
                .replace("{tradingAccountId}", URLEncoder.encode(TradingAccountId))
                : "/stoplimitorderhistory?MaxResults={maxResults}").replace("{maxResults}",
                URLEncoder.encode("" + MaxResults));

        return jsonApi.callGetMethod(path, ListStopLimitOrderHistoryResponseDTO.class);
    }

    @Override
    public ApiClientAccountMarginResponseDTO GetClientAccountMargin(JsonApi jsonApi) throws ApiException {

        String path = "margin";
        path += "/ClientAccountMargin";
        return jsonApi.callGetMethod(path, ApiClientAccountMarginResponseDTO.class);
    }

    @Override
    public KnockoutMinDistanceResponseDTO GetKnockoutMinDistance(JsonApi jsonApi, int marketId) throws ApiException {
        // The market id is concatenated directly. For example, 400 gives
        // "market/400/knockout/mindistance".
        String path = "market" + "/" + marketId + "/knockout" + "/mindistance";
        return jsonApi.callGetMethod(path, KnockoutMinDistanceResponseDTO.class);
    }

    @Override
    public AccountInformationResponseDTO GetClientAndTradingAccount(JsonApi jsonApi) throws ApiException {

        String path = "useraccount";
        path += "/ClientAndTradingAccount";
        return jsonApi.callGetMethod(path, AccountInformationResponseDTO.class);
    }

    @Override
    public ListWatchlistResponseDTO GetWatchlists(boolean IncludeMarketInformation, JsonApi jsonApi) throws ApiException {
        // The flag picks the HTTP verb. A plain list is a GET on "watchlists/", while a request
        // for market information is a POST to the same path.
        String transport = IncludeMarketInformation ? "POST" : "GET";

        String pathString = "watchlists";
        String path = pathString + "/";
        ListWatchlistResponseDTO response;
        switch (transport) {
            case "GET":
                response = jsonApi.callGetMethod(path, ListWatchlistResponseDTO.class);
                break;
            case "POST":
                JsonObject bodyPostRequestObject = new JsonObject();
                bodyPostRequestObject.addProperty("IncludeMarketInformation", true);
                // The POST branch runs only when IncludeMarketInformation is true, so the body can
                // hard-code true.
                response = jsonApi.callPostMethod(path, bodyPostRequestObject, ListWatchlistResponseDTO.class);
                break;
            default:
                throw new IllegalArgumentException("Unexpected transport type: " + transport);
        }
        return response;
    }

    @Override
    public ApiSaveWatchlistResponseDTO SaveWatchlist(ApiSaveWatchlistRequestDTO apiSaveWatchlistRequestDto, JsonApi jsonApi) throws ApiException {

        String path = "watchlist";
        path += "/Save";
        String bodyStr;
        {
            Gson gson = createGson();
            // The DTO is serialized as is, so whatever fields it carries, for example ids for an
            // existing list, decide what the server saves.
            bodyStr = gson.toJson(apiSaveWatchlistRequestDto);
        }
        return jsonApi.callPostMethod(path, bodyStr, ApiSaveWatchlistResponseDTO.class);
    }

    @Override
    public ApiDeleteWatchlistResponseDTO DeleteWatchlist(ApiDeleteWatchlistRequestDTO deleteWatchlistRequestDto, JsonApi jsonApi) throws ApiException {

        String path = "watchlist";
        path += "/delete";
        String bodyStr;
        {
            Gson gson = createGson();
            bodyStr = gson.toJson(deleteWatchlistRequestDto);
        }
        return jsonApi.callPostMethod(path, bodyStr, ApiDeleteWatchlistResponseDTO.class);
    }

    @Override
    public ApiTradeOrderResponseDTO newStopLimitOrderRequest(NewStopLimitOrderRequestDTO newStopLimitOrderRequestDTO, JsonApi jsonApi) throws ApiException {

        Gson gson = createGson();

        // The stop/limit DTO becomes the body unchanged, and the result type is shared with the
        // trade-order calls.
        String bodyStr = gson.toJson(newStopLimitOrderRequestDTO);
        String path = "order";
        path += "/newstoplimitorder";
        return jsonApi.callPostMethod(path, bodyStr, ApiTradeOrderResponseDTO.class);
    }

    @Override
    public ApiTradeOrderResponseDTO UpdateStopLimitOrderRequest(NewStopLimitOrderRequestDTO newStopLimitOrderRequestDTO, JsonApi jsonApi) throws ApiException {

        Gson gson = createGson();

        String bodyStr = gson.toJson(newStopLimitOrderRequestDTO);
        String path = "order";
        // Updates reuse the new-order DTO type and differ from creation only by this path segment.
        path += "/updatestoplimitorder";
        return jsonApi.callPostMethod(path, bodyStr, ApiTradeOrderResponseDTO.class);
    }

    @Override
    public PriceAlertResponseDTO ListAlerts(JsonApi jsonApi) throws ApiException {

        String path = "pricealert";
        return jsonApi.callGetMethod(path, PriceAlertResponseDTO.class);
    }

     @Override
    public Integer newAlertRequest(SaveAlertRequestDTO newAlertRequestDTO, JsonApi jsonApi) throws ApiException {

        Gson gson = createGson();

        String bodyStr = gson.toJson(newAlertRequestDTO);
        String path = "pricealert";
        // The response body is parsed as a bare Integer rather than a DTO.
        return jsonApi.callPostMethod(path, bodyStr, Integer.class);
    }

    @Override
    public Integer updateAlertRequest(SaveAlertRequestDTO updateAlertRequestDTO, JsonApi jsonApi) throws ApiException {

        Gson gson = createGson();

        String bodyStr = gson.toJson(updateAlertRequestDTO);
        String path = "pricealert";
        // The update serializes the same SaveAlertRequestDTO type and reads the reply as a bare
        // Integer.
        return jsonApi.callPostMethod(path, bodyStr, Integer.class);
    }

    @Override
    public Boolean deleteAlertRequest(int alertId, JsonApi jsonApi) throws ApiException {
        String path = "pricealert";
        // The alert id travels only in the path. For example, 17 gives "pricealert/delete/17".
        path+="/delete/"+URLEncoder.encode(""+alertId);
        // The POST still carries a body, an empty JSON object "{}", and the reply is read as a
        // Boolean.
        JsonObject body = new JsonObject();
        return jsonApi.callPostMethod(path, body, Boolean.class);
    }

    @Override
    public ApiLookupResponseDTO lookupRequest(Context context, String lookupEntityName, String cultureId, JsonApi jsonApi) {
        // The lookup is taken from Common.obtainValuesFromResources with a file name built from
        // culture and entity. For example, "en" and "Currency" give "en_Currency.json". The result
        // is cast to ApiLookupResponseDTO, and the method declares no ApiException.
        return (ApiLookupResponseDTO) Common.obtainValuesFromResources(context, cultureId + "_" + lookupEntityName + ".json", ApiLookupResponseDTO.class);
    }

    @Override
    public ApiTradeOrderResponseDTO newTradeOrder(NewTradeOrderRequestDTO newTradeOrderRequestDTO, JsonApi jsonApi) throws ApiException {

        Gson gson = createGson();

        String bodyStr = gson.toJson(newTradeOrderRequestDTO);
        String path = "order";
        path += "/newtradeorder";
        return jsonApi.callPostMethod(path, bodyStr, ApiTradeOrderResponseDTO.class);

    }

    @Override
    public ApiSimulateTradeOrderResponseDTO simulateTrade(NewTradeOrderRequestDTO newTradeOrderRequestDTO, JsonApi jsonApi) throws ApiException {

        Gson gson = createGson();

        String bodyStr = gson.toJson(newTradeOrderRequestDTO);
        // The body is the same one newTradeOrder sends. Only the "order/simulate/newtradeorder"
        // path and the response type differ.
        String path = "order/simulate";
        path += "/newtradeorder";
        return jsonApi.callPostMethod(path, bodyStr, ApiSimulateTradeOrderResponseDTO.class);

    }

    @Override
    public ApiTradeOrderResponseDTO UpdateTradeOrder(UpdateTradeOrderRequestDTO newTradeOrderRequestDTO, JsonApi jsonApi) throws ApiException {

        Gson gson = createGson();

        String bodyStr = gson.toJson(newTradeOrderRequestDTO);
        String path = "order";
        path += "/updatetradeorder";
        return jsonApi.callPostMethod(path, bodyStr, ApiTradeOrderResponseDTO.class);

    }

    @Override
    public MessageTranslationsResponseDTO GetInterestingMessageTranslations(ApiClientApplicationMessageTranslationRequestDTO getTranslationsRequestDto, JsonApi jsonApi) throws ApiException {

        String path = "message";
        path += "/translationWithInterestingItems";
        String bodyStr;
        {
            Gson gson = createGson();
            bodyStr = gson.toJson(getTranslationsRequestDto);
        }
        return jsonApi.callPostMethod(path, bodyStr, MessageTranslationsResponseDTO.class);
    }

    @Override
    public MarketInformationTagLookupResponseDTO TagLookup(JsonApi jsonApi) throws ApiException {

        String path = "market";
        path += "/taglookup";
        return jsonApi.callGetMethod(path, MarketInformationTagLookupResponseDTO.class);
    }

    @Override
    public FullMarketInformationSearchWithoutTagsResponseDTO SearchWithTags(String Query, String tradingAccountId, int TagId, int MaxResults, boolean UseTagId,
                                                                            boolean UseMobileShortName, boolean CfdProductType, boolean SpreadProductType, boolean IncludeOptions, JsonApi jsonApi) throws ApiException {

        // The query template grows by condition before any placeholder is filled, so optional
        // parameters appear only when their token was added.
        String template = "/searchwithouttags?Query={query}&MaxResults={maxResults}&UseMobileShortName={useMobileShortName}";
        // The account parameter joins the template only for a non-empty id, and the matching
        // replace below is guarded by the same test.
        if (tradingAccountId != null && !"".equals(tradingAccountId)) {
            template += "&tradingaccountid={tradingaccountid}";
        }
        // When UseTagId is false, the {tagId} token is absent and the later replace for it changes
        // nothing.
        if (UseTagId)
            template += "&TagId={tagId}";
        template += "&CfdProductType={cfdProductType}";
        template += "&SpreadProductType={spreadProductType}";
        template += "&IncludeOptions={includeOptions}";

        // replaceAll runs on the raw template before substitution, so it never touches the "+"
        // URLEncoder produces for spaces in Query.
        String pathAdjusted = "market"
                + template.replaceAll("\\+", "%20");
        // Here is a worked example. Query "EUR USD", MaxResults 10, UseTagId false, all booleans
        // false and no account give
        // "market/searchwithouttags?Query=EUR+USD&MaxResults=10&UseMobileShortName=false&CfdProductType=false&SpreadProductType=false&IncludeOptions=false".
        // A null Query becomes the text "null".
        pathAdjusted = pathAdjusted.replace("{query}", URLEncoder.encode("" + Query))
                .replace("{tagId}", URLEncoder.encode("" + TagId))
                .replace("{maxResults}", URLEncoder.encode("" + MaxResults))
                .replace("{useMobileShortName}",
                        URLEncoder.encode("" + UseMobileShortName))
                .replace("{cfdProductType}", URLEncoder.encode("" + CfdProductType))
                .replace("{spreadProductType}", URLEncoder.encode("" + SpreadProductType))
                .replace("{includeOptions}", URLEncoder.encode("" + IncludeOptions));
        if (tradingAccountId != null && !"".equals(tradingAccountId)) {
            pathAdjusted = pathAdjusted
                    .replace("{tradingaccountid}",
                            URLEncoder.encode("" + tradingAccountId));
        }

        return jsonApi.callGetMethod(pathAdjusted, FullMarketInformationSearchWithoutTagsResponseDTO.class);
    }

    @Override
    public GetClientPreferencesResponseDTO GetClientPreferencesList(ClientPreferencesRequestDTO getListRequestDTO, JsonApi jsonApi) throws ApiException {

        Gson gson = createGson();

        String bodyStr = gson.toJson(getListRequestDTO);
        String path = "clientpreference";
        path += "/getlist";
        return jsonApi.callPostMethod(path, bodyStr, GetClientPreferencesResponseDTO.class);

    }

    @Override
    public UpdateDeleteClientPreferenceResponseDTO SaveClientPreference(SaveClientPreferenceRequestDTO saveClientPreferenceRequestDTO, JsonApi jsonApi) throws ApiException {

        Gson gson = createGson();

        String bodyStr = gson.toJson(saveClientPreferenceRequestDTO);
        String path = "clientpreference";
        path += "/save";
        return jsonApi.callPostMethod(path, bodyStr, UpdateDeleteClientPreferenceResponseDTO.class);

    }

    @Override
    public UpdateDeleteClientPreferenceResponseDTO DeleteClientPreference(ClientPreferenceRequestDTO clientPreferenceRequestDTO, JsonApi jsonApi) throws ApiException {

        Gson gson = createGson();

        String bodyStr = gson.toJson(clientPreferenceRequestDTO);
        String path = "clientpreference";
        path += "/delete";
        return jsonApi.callPostMethod(path, bodyStr, UpdateDeleteClientPreferenceResponseDTO.class);

    }

    @Override
    public GetVersionInformationResponseDTO getVersionInfo(String appKey,int accountOperatorId, JsonApi jsonApi) throws ApiException {
        String template = "/versioninformation?AppKey={AppKey}&AccountOperatorId={AccountOperatorId}";


        String pathAdjusted = "clientapplication"
                + template;
        // A null appKey makes URLEncoder.encode throw before any request. For example, AppKey "k"
        // with operator 3 gives
        // "clientapplication/versioninformation?AppKey=k&AccountOperatorId=3".
        pathAdjusted = pathAdjusted.replace("{AppKey}", URLEncoder.encode(appKey))
                .replace("{AccountOperatorId}",
                        URLEncoder.encode(String.valueOf(accountOperatorId)));

        return jsonApi.callGetMethod(pathAdjusted, GetVersionInformationResponseDTO.class);
    }

    @Override
    public ClientMessagesResponseDTO getClientCommunicationMessages(String cultureId, JsonApi jsonApi) throws ApiException {

        String path = "message";
        String mode = "ClientCommunicationMessages";
        // The culture id is appended without encoding. For example, "en-GB" gives
        // "message/ClientCommunicationMessages?cultureId=en-GB".
        path += "/" + mode + "?cultureId=" + cultureId;
        return jsonApi.callGetMethod(path, ClientMessagesResponseDTO.class);
    }

    @Override
    public ClientMessageSubmitResponseDTO sendMessageResponse(int ClientCommunicationId, String OtherResponse, JsonApi jsonApi) throws ApiException {

        String bodyStr;
        {
            JsonObject object = new JsonObject();
            // The id is sent as a JSON string because of the "" concatenation, not as a number.
            // TextUtils.isEmpty below treats both null and "" as no alternative answer, so exactly
            // one of "Accepted" or "OtherResponse" is added.
            object.addProperty("ClientCommunicationId", "" + ClientCommunicationId);
            // Without an alternative answer the message counts as accepted
            if (TextUtils.isEmpty(OtherResponse)) {
                object.addProperty("Accepted", true);
            } else {
                object.addProperty("OtherResponse", OtherResponse);
            }
            bodyStr = object.toString();
        }

        String path = "message";
        String mode = "ClientCommunicationMessageResponse";
        path += "/" + mode;
        return jsonApi.callPostMethod(path, bodyStr, ClientMessageSubmitResponseDTO.class);
    }

    @Override
    public StartWidgetSessionResponseDTO startWidgetSession(JsonApi jsonApi) throws ApiException {
        // The path is a complete fixed query string built from no caller values.
        String template = "index.php?service=session&action=startWidgetSession&widgetId=_WIDGET_ID&expiry=84600&format=1";
        return jsonApi.callGetMethod(template, StartWidgetSessionResponseDTO.class);
    }

    @Override
    public StartSessionResponseDTO startSession(JsonApi jsonApi, String widgetSession, String token) throws ApiException {
        // The widget session and token are concatenated without URL encoding, so they must already
        // be safe for a query string.
        String template = "index.php?service=appToken&action=startSession&ks=" + widgetSession +
                "&hashType=sha256&id=APP_TOKEN_ID&tokenHash=" + token + "&format=1";
        // This call and the media list below use safeCallGetMethod rather than callGetMethod.
        return jsonApi.safeCallGetMethod(template, StartSessionResponseDTO.class);
    }

    @Override
    public GetKalturaListReponseDTO getKalturaList(JsonApi jsonApi, String kalturaSession) throws ApiException {
        // The filter and response-profile keys are written already percent-encoded in the literal,
        // and the session value is appended unencoded.
        String template = "index.php?service=media&action=list&ks=" + kalturaSession +
                "&filter%3AorderBy=-startDate&responseProfile%5BsystemName%5D=INSIDER_CAAS&format=1";
        return jsonApi.safeCallGetMethod(template, GetKalturaListReponseDTO.class);
    }

    @Override
    public BannersResponseDTO getClientBanners(String UserName, String Session, String cultureId, JsonApi jsonApi) throws ApiException {

        // The banners path is "message/banners?cultureId=" followed by the culture id as given.
        // For example, "en" gives "message/banners?cultureId=en".
        String pathAdjusted = "message"
                + "/banners?cultureId=" + cultureId;
        return jsonApi.callGetMethod(pathAdjusted, BannersResponseDTO.class);
    }

    @Override
    public JSONObject postAppPerformance(ApiStatisticsPerformanceRequestDTO request, JsonApi jsonApi) throws ApiException {
        // A default Gson is used here instead of createGson, so this body follows Gson's defaults
        // rather than the shared CommonController settings.
        String bodyStr = new Gson().toJson(request, ApiStatisticsPerformanceRequestDTO.class);

        String path = "statistics/performance";
        // The reply is parsed into an org.json JSONObject instead of a DTO, which leaves reading
        // its fields to the caller.
        return jsonApi.callPostMethod(path, bodyStr, JSONObject.class);
    }

    @Override
    public String sendFeedback(String appKey, String version, String accountName, String userName, String userMail, String type, String comments, JsonApi jsonApi) throws ApiException {
        return "";
    }

}
