/*
 * Declares the operations the rest of the program calls through an implementation: each one
 * receives a JsonApi instance alongside its own inputs, and every method except lookupRequest
 * declares ApiException. Inputs are mostly request DTOs or loose ids, and results are the response
 * DTOs of this package, with a few boxed values, a String and a raw JSONObject. The interface
 * holds no state and fixes no call order, so any sequencing lives in implementations and callers.
 * Four methods (startSession, GetKnockoutMinDistance, startWidgetSession, getKalturaList) take the
 * JsonApi first and all others take it last, so check its position when adding or calling a
 * method.
 */
package com.garvatix.ciapi.core;

import android.content.Context;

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

import org.json.JSONObject;

public interface ServiceMethods {

    /**
     * Returns a boxed Integer, so unboxing it into an int throws NullPointerException if an
     * implementation returns null. updateAlertRequest takes the same SaveAlertRequestDTO type, so
     * one DTO can be filled once and passed to either.
     */
    Integer newAlertRequest(SaveAlertRequestDTO saveAlertRequestDTO, JsonApi jsonApi) throws ApiException;

    Integer updateAlertRequest(SaveAlertRequestDTO saveAlertRequestDTO, JsonApi jsonApi) throws ApiException;

    /**
     * Deletes by a bare int id, unlike the two alert calls above that take a whole
     * SaveAlertRequestDTO, and the result is a boxed Boolean rather than a primitive.
     */
    Boolean deleteAlertRequest(int alertId, JsonApi jsonApi) throws ApiException;

    /**
     * widgetSession and token are both Strings, so swapping them still compiles.
     * startWidgetSession takes only the JsonApi and returns its own response type.
     */
    StartSessionResponseDTO startSession(JsonApi jsonApi, String widgetSession, String token) throws ApiException;

    /**
     * marketID is an int here, while GetPriceBars takes its market id as a String, so a caller
     * holding one form must convert it for the other.
     */
    KnockoutMinDistanceResponseDTO GetKnockoutMinDistance(JsonApi jsonApi, int marketID) throws ApiException;

    StartWidgetSessionResponseDTO startWidgetSession(JsonApi jsonApi) throws ApiException;

    /**
     * Takes several market ids at once as an int array, plus one String trading account id.
     */
    ListMarketInformationResponseDTO ListMarketInformation(int[] marketIds, String tradingAccountId, JsonApi jsonApi) throws ApiException;

    /**
     * This is the only method that needs an Android Context and the only one declaring no
     * ApiException. cultureId is a String here, while AccountInformationResponseDTO stores
     * CultureId as an int.
     */
    ApiLookupResponseDTO lookupRequest(Context context, String lookupEntityName, String cultureId, JsonApi jsonApi);

    /**
     * LogOn and VerifyAuthCode both return ApiLogOnResponseDTO, so code reading a log-on result
     * can handle either path with one type.
     */
    ApiLogOnResponseDTO LogOn(ApiLogOnRequest apiLogOnRequest, JsonApi jsonApi) throws ApiException;

    /**
     * ListActiveOrders and listActiveDmaOrders take the same String account id but return
     * different DTO types, and their first letters differ in case.
     */
    ListActiveOrdersResponseDTO ListActiveOrders(String tradingAccountId, JsonApi jsonApi) throws ApiException;

    ListActiveDmaOrdersResponseDTO listActiveDmaOrders(String tradingAccountId, JsonApi jsonApi) throws ApiException;

    /**
     * Seven String parameters in a row. The compiler cannot catch two swapped arguments, so pass
     * them in the declared order.
     */
    String sendFeedback(String appKey, String version, String accountName, String userName, String userMail, String type, String comments, JsonApi jsonApi) throws ApiException;

    /**
     * Takes a trading account id and a result cap. ListStopLimitOrderHistory takes the same pair in
     * the same order.
     */
    ListTradeHistoryResponseDTO ListTradeHistory(String tradingAccountId, int maxResults, JsonApi jsonApi) throws ApiException;

    ListStopLimitOrderHistoryResponseDTO ListStopLimitOrderHistory(String tradingAccountId, int maxResults, JsonApi jsonApi) throws ApiException;

    /**
     * Takes and returns dedicated 2FA DTOs, and the response carries a single Calendar named
     * ScheduledUTC.
     */
    Api2FACodeResponseDTO Send2FAVerificationCode(Api2FACodeRequestDTO request, JsonApi jsonApi) throws ApiException;

    /**
     * newTradeOrder and simulateTrade take the same NewTradeOrderRequestDTO type but return
     * different response types, so a request built for one can be passed to the other.
     */
    ApiTradeOrderResponseDTO newTradeOrder(NewTradeOrderRequestDTO newTradeOrderRequestDTO, JsonApi jsonApi) throws ApiException;

    /**
     * newStopLimitOrderRequest and UpdateStopLimitOrderRequest both take
     * NewStopLimitOrderRequestDTO, so the argument type alone does not tell a new order from an
     * update; the method chosen does.
     */
    ApiTradeOrderResponseDTO newStopLimitOrderRequest(NewStopLimitOrderRequestDTO newStopLimitOrderRequestDTO, JsonApi jsonApi) throws ApiException;

    /**
     * Takes no input but the JsonApi, and the margin figures come back as doubles in
     * ApiClientAccountMarginResponseDTO.
     */
    ApiClientAccountMarginResponseDTO GetClientAccountMargin(JsonApi jsonApi) throws ApiException;

    /**
     * Five methods return the same ApiTradeOrderResponseDTO: newTradeOrder,
     * newStopLimitOrderRequest, UpdateTradeOrder, UpdateStopLimitOrderRequest and CancelOrder.
     */
    ApiTradeOrderResponseDTO UpdateTradeOrder(UpdateTradeOrderRequestDTO updateTradeOrderRequestDto, JsonApi jsonApi) throws ApiException;

    ApiTradeOrderResponseDTO UpdateStopLimitOrderRequest(NewStopLimitOrderRequestDTO updateStopLimitOrderRequestDTO, JsonApi jsonApi) throws ApiException;


    /**
     * The order id is an int and the trading account id a String. cancelDmaOrder takes a String
     * client order id, an int market id and an int trading account id.
     */
    ApiTradeOrderResponseDTO CancelOrder(int orderId, String tradingAccountId, JsonApi jsonApi) throws ApiException;


    /**
     * Returns ApiTradeDmaOrderResponseDTO, while dmaNewTradeOrder returns
     * ApiDmaNewTradeOrderResponseDTO, so DMA placement and cancellation results are read through
     * two different types.
     */
    ApiTradeDmaOrderResponseDTO cancelDmaOrder(String clientOrderId, int marketId, int tradingAccountId, JsonApi jsonApi) throws ApiException;

    PriceAlertResponseDTO ListAlerts(JsonApi jsonApi) throws ApiException;

    /**
     * includeMarketInformation is a plain boolean passed as the first parameter, before the
     * JsonApi.
     */
    ListWatchlistResponseDTO GetWatchlists(boolean includeMarketInformation, JsonApi jsonApi) throws ApiException;

    /**
     * marketID, interval, priceBars and priceType are all Strings and only span is an int, so the
     * compiler checks just that one by type; keep the declared order.
     */
    GetPriceBarResponseDTO GetPriceBars(String marketID, String interval, int span, String priceBars, String priceType, JsonApi jsonApi) throws ApiException;

    /**
     * SaveWatchlist and DeleteWatchlist each take a request DTO rather than loose ids, and each
     * returns its own response type.
     */
    ApiSaveWatchlistResponseDTO SaveWatchlist(ApiSaveWatchlistRequestDTO savedWatchlistRequestDTO, JsonApi jsonApi) throws ApiException;

    ApiDeleteWatchlistResponseDTO DeleteWatchlist(ApiDeleteWatchlistRequestDTO apiDeleteWatchListRequestDTO, JsonApi jsonApi) throws ApiException;


    MarketInformationTagLookupResponseDTO TagLookup(JsonApi jsonApi) throws ApiException;

    /**
     * tagId is the int tag filter and useTagId, one of the five trailing booleans, turns it on. Keep
     * the booleans apart when calling.
     */
    FullMarketInformationSearchWithoutTagsResponseDTO SearchWithTags(String query, String tradingAccountId, int tagId, int maxResults, boolean useTagId, boolean useMobileShortName, boolean cfdProductType, boolean spreadProductType, boolean includeOptions, JsonApi jsonApi) throws ApiException;

    /**
     * Returns AccountInformationResponseDTO, whose AccountOperatorId is a String and CultureId an
     * int. getVersionInfo wants the operator id as an int and the culture-based calls want a
     * String, so values read here need converting before reuse.
     */
    AccountInformationResponseDTO GetClientAndTradingAccount(JsonApi jsonApi) throws ApiException;


    /**
     * The three preference calls take three different request types, while delete and save share
     * UpdateDeleteClientPreferenceResponseDTO as their result.
     */
    GetClientPreferencesResponseDTO GetClientPreferencesList(ClientPreferencesRequestDTO requestDto, JsonApi jsonApi) throws ApiException;

    UpdateDeleteClientPreferenceResponseDTO DeleteClientPreference(ClientPreferenceRequestDTO requestDto, JsonApi jsonApi) throws ApiException;

    UpdateDeleteClientPreferenceResponseDTO SaveClientPreference(SaveClientPreferenceRequestDTO requestDto, JsonApi jsonApi) throws ApiException;

    /**
     * Returns MessageTranslationsResponseDTO from a package other than the one holding this
     * interface's DTOs.
     */
    MessageTranslationsResponseDTO GetInterestingMessageTranslations(ApiClientApplicationMessageTranslationRequestDTO getInterestingMessageTranslationsDTO, JsonApi jsonApi) throws ApiException;

    /**
     * clientCommunicationId is an int and otherResponse a String.
     */
    ClientMessageSubmitResponseDTO sendMessageResponse(int clientCommunicationId, String otherResponse, JsonApi jsonApi) throws ApiException;

    /**
     * cultureId is a String here, as it is in getClientBanners and lookupRequest.
     */
    ClientMessagesResponseDTO getClientCommunicationMessages(String cultureId, JsonApi jsonApi) throws ApiException;

    /**
     * Another call with the JsonApi first, and the session String comes second.
     */
    GetKalturaListReponseDTO getKalturaList(JsonApi jsonApi, String kalturaSession) throws ApiException;

    /**
     * userName, session and cultureId are three Strings in a row, so the compiler cannot tell them
     * apart.
     */
    BannersResponseDTO getClientBanners(String userName, String session, String cultureId, JsonApi jsonApi) throws ApiException;

    ApiDmaNewTradeOrderResponseDTO dmaNewTradeOrder(DmaNewOrderRequestDTO dmaNewOrderRequestDTO, JsonApi jsonApi) throws ApiException;

    /**
     * Takes the current and new passwords, the user name and the session as four Strings, in that
     * order.
     */
    ApiChangePasswordResponseDTO ChangePassword(String oldPassword, String newPassword, String userName, String session, JsonApi jsonApi) throws ApiException;

    ApiSimulateTradeOrderResponseDTO simulateTrade(NewTradeOrderRequestDTO newTradeOrderRequestDTO, JsonApi jsonApi) throws ApiException;

    ApiLogOnResponseDTO VerifyAuthCode(ApiVerify2FaRequestDTO apiVerify2FaRequestDTO, JsonApi jsonApi) throws ApiException;

    /**
     * Takes userName then session, the same order ChangePassword uses for its last two Strings.
     */
    ApiLogOffResponseDTO DeleteSession(String userName, String session, JsonApi jsonApi) throws ApiException;

    /**
     * This is the only method returning a raw org.json JSONObject instead of a typed DTO, so
     * callers read its fields by key.
     */
    JSONObject postAppPerformance(ApiStatisticsPerformanceRequestDTO apiStatisticsPerformanceRequestDTO, JsonApi jsonApi) throws ApiException;

    ConversionRateFXMarketsResponseDTO ListConversionRateFXMarkets(JsonApi jsonApi) throws ApiException;

    /**
     * appKey is a String, like the first argument of sendFeedback, and accountOperatorId is an
     * int.
     */
    GetVersionInformationResponseDTO getVersionInfo(String appKey, int accountOperatorId, JsonApi jsonApi) throws ApiException;


}
