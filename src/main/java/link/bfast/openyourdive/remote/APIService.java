/*
 * Declares the server's HTTP endpoints for Retrofit: a proxy such as the one createService returns
 * builds each request from a method's annotations. Paths have no leading slash, so they resolve
 * under the base URL's path. A method only returns a Call; nothing is sent until execute or
 * enqueue, and a Call runs once, so a retry needs clone. Calls that need a signed-in diver take
 * the token and Content-Type as header arguments each time.
 */
package link.bfast.openyourdive.remote;

import java.util.HashMap;
import java.util.List;

import link.bfast.openyourdive.data.model.apiresults.BestDive;
import link.bfast.openyourdive.data.model.apiresults.DiverFromID;
import link.bfast.openyourdive.data.model.apiresults.DivingCenter;
import link.bfast.openyourdive.data.model.apiresults.DivingSession;
import link.bfast.openyourdive.data.model.apiresults.LoginResponse;
import link.bfast.openyourdive.data.model.apiresults.MyResponse;
import link.bfast.openyourdive.data.model.apiresults.MyResponseBuddies;
import link.bfast.openyourdive.data.model.apiresults.MyResponseConversation;
import link.bfast.openyourdive.data.model.apiresults.MyResponseDivingSessionsMine;
import link.bfast.openyourdive.data.model.apiresults.MyResponseFederation;
import link.bfast.openyourdive.data.model.apiresults.MyResponseNotificationCount;
import link.bfast.openyourdive.data.model.apiresults.MyResponseSuggestions;
import link.bfast.openyourdive.data.model.apiresults.MyselfDiver;
import link.bfast.openyourdive.data.model.apiresults.Notification;
import link.bfast.openyourdive.data.model.apiresults.Reviews;
import link.bfast.openyourdive.data.model.apiresults.RowConversation;
import link.bfast.openyourdive.data.model.apiresults.Statistics;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface APIService {

    /**
     * Sends email and password as form fields; the ?dv written in the path stays part of the
     * request URL, and the reply's token lands in LoginResponse.
     */
    @FormUrlEncoded
    @POST("auth/local?dv")
    Call<LoginResponse> loginDiver(
            @Field("email") String email,
            @Field("password") String password
    );

    @FormUrlEncoded
    @POST("password/reset?dv")
    Call<String> resetPassword(@Field("email") String email);

    /**
     * Four search variants share one path and differ only in which filter keys they add: position
     * or place, with or without date. Retrofit leaves out a query whose value is null, so
     * searchPositionAndDate(pos, null) sends the same request as searchDefault(pos).
     */
    @GET("search")
    Call<MyResponse> searchDefault(@Query("filter[position]") String position);

    @GET("search")
    Call<MyResponse> searchPositionAndDate(
            @Query("filter[position]") String position,
            @Query("filter[date]") String date
    );

    @GET("search")
    Call<MyResponse> searchPlace(@Query("filter[place]") String place);

    @GET("search")
    Call<MyResponse> searchPlaceAndDate(
            @Query("filter[place]") String place,
            @Query("filter[date]") String date
    );

    /**
     * Each RequestBody goes out as a part under its quoted name, while the picture is a ready
     * MultipartBody.Part whose name comes from the caller, so its annotation must stay nameless.
     * Each List<String> expands to one part per element under the same name, in list order; null
     * arguments are skipped.
     */
    @Multipart
    @POST("divers")
    Call<Boolean> registerDiver(
            @Part("gender") RequestBody gender,
            @Part("firstname") RequestBody firstname,
            @Part("lastname") RequestBody lastname,
            @Part("birthdate") RequestBody birthdate,
            @Part("email") RequestBody email,
            @Part("password") RequestBody password,
            @Part MultipartBody.Part picture,
            @Part("phone") RequestBody phone,
            @Part("city") RequestBody city,
            @Part("country") RequestBody country,
            @Part("homeLocation") RequestBody homeLocation,
            @Part("nationality") RequestBody nationality,
            @Part("lang") RequestBody lang,
            @Part("divingType") RequestBody divingType,
            @Part("divingFederation") List<String> divingFederations,
            @Part("divingLevel") List<String> divingLevels,
            @Part("divingSpeciality") List<String> divingSpecialities,
            @Part("showPhoneInProfile") RequestBody showPhoneInProfile,
            @Part("emailNotifs") RequestBody emailNotifs
    );

    /**
     * Takes no token argument; page, pageSize and display go as query strings, and any null one is
     * left out of the URL.
     */
    @GET("divingFederations")
    Call<MyResponseFederation> getDivingFederations(
            @Query("page") String page,
            @Query("pageSize") String pageSize,
            @Query("filter[display]") String display
    );

    /**
     * The token goes into Authorization exactly as passed, so any scheme prefix must already be in
     * it; a null header value is not sent.
     */
    @GET("divers/stats")
    Call<Statistics> getMyStatistics(
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType
    );

    @GET("divers/me")
    Call<MyselfDiver> getMe(
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType
    );

    /**
     * updateMyself, updateMyFeds and updateMyPicture all PUT divers/{id} and differ in body: a
     * converted String here, multipart federation lists, or a picture with a description. The id
     * is URL-encoded, so a '/' in it becomes %2F, and a null id throws IllegalArgumentException
     * when the request is built.
     */
    @PUT("divers/{id}")
    Call<String> updateMyself(
            @Path("id") String divid,
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType,
            @Body String body
    );

    /**
     * With two entries per list, the request carries two divingFederation parts, then two
     * divingLevel parts, then two divingSpeciality parts; Content-Type comes from the multipart
     * body, not from a header argument.
     */
    @Multipart
    @PUT("divers/{id}")
    Call<String> updateMyFeds(
            @Path("id") String divid,
            @Header("Authorization") String token,
            @Part("divingFederation") List<String> divingFederation,
            @Part("divingLevel") List<String> divingLevel,
            @Part("divingSpeciality") List<String> divingSpeciality
    );

    /**
     * Picture and description go as two parts; the picture Part carries its own name and media
     * type.
     */
    @Multipart
    @PUT("divers/{id}")
    Call<Boolean> updateMyPicture(
            @Path("id") String divid,
            @Header("Authorization") String token,
            @Part MultipartBody.Part picture,
            @Part("description") RequestBody description
    );

    /**
     * The paged calls for sessions, suggestions, buddies, notifications and conversations share
     * this shape: page and pageSize as query strings, token and Content-Type as headers.
     * getMyNotifications reads a bare JSON array into List<Notification>; the others read wrapper
     * objects.
     */
    @GET("divers/divingSessions")
    Call<MyResponseDivingSessionsMine> getMyDivingSessions(
            @Query("page") String page,
            @Query("pageSize") String pageSize,
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType
    );

    @GET("divers/divingPropositions")
    Call<MyResponseSuggestions> getMySuggestions(
            @Query("page") String page,
            @Query("pageSize") String pageSize,
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType
    );

    @GET("divers/binomes")
    Call<MyResponseBuddies> getMyBuddies(
            @Query("page") String page,
            @Query("pageSize") String pageSize,
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType
    );

    @GET("divers/notifications")
    Call<List<Notification>> getMyNotifications(
            @Query("page") String page,
            @Query("pageSize") String pageSize,
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType
    );

    @GET("divers/conversations")
    Call<MyResponseConversation> getConversations(
            @Query("page") String page,
            @Query("pageSize") String pageSize,
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType
    );

    /**
     * Adds to the conversation named by the id path value, which the argument from fills;
     * sendFirstMessage posts without an id.
     */
    @PUT("conversations/{id}/message")
    Call<String> sendMessage(
            @Path("id") String from,
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType,
            @Body String body
    );

    @POST("conversations/message")
    Call<String> sendFirstMessage(
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType,
            @Body String body
    );

    @GET("divers/notifications/count")
    Call<MyResponseNotificationCount> getNotificationNumber(
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType
    );


    /**
     * Fetches one conversation by id with page and pageSize as query strings; the argument named
     * from fills the {id} segment.
     */
    @GET("conversations/{id}")
    Call<RowConversation> getConversationAlt(
            @Path("id") String from,
            @Query("page") String page,
            @Query("pageSize") String pageSize,
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType
    );

    /**
     * Diver and diving center lookups share one pattern: id in the path, token and Content-Type as
     * headers; the reviews variants add page and pageSize.
     */
    @GET("divers/{id}")
    Call<DiverFromID> getDiverInfo(
            @Path("id") String divid,
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType
    );

    @GET("divers/{id}/reviews")
    Call<Reviews> getDiverReviews(
            @Path("id") String divid,
            @Query("page") String page,
            @Query("pageSize") String pageSize,
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType
    );

    @GET("divingCenters/{id}")
    Call<DivingCenter> getDivingCenter(
            @Path("id") String divingCenterId,
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType
    );

    @GET("divingCenters/{id}/reviews")
    Call<Reviews> getDivingCenterReviews(
            @Path("id") String divingCenterId,
            @Query("page") String page,
            @Query("pageSize") String pageSize,
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType
    );

    /**
     * Reads a bare JSON array into List<BestDive> for the diving center chosen by id.
     */
    @GET("divingCenters/{id}/divingSites")
    Call<List<BestDive>> getBestDives(
            @Path("id") String divingCenterId,
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType
    );

    /**
     * Both rate calls PUT a body the caller builds; nothing here shapes or checks its content.
     */
    @PUT("divers/{id}/rate")
    Call<String> rateDiver(
            @Path("id") String id,
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType,
            @Body String body
    );

    @PUT("divingCenters/{id}/rate")
    Call<String> rateDivingCenter(
            @Path("id") String id,
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType,
            @Body String body
    );

    /**
     * deleteSuggestion, subscribe and unsubscribeDivingSession act on divingSessions/{id} with no
     * body; only the method and the subscribe or unsubscribe suffix tell them apart.
     */
    @DELETE("divingSessions/{id}")
    Call<String> deleteSuggestion(
            @Path("id") String id,
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType
    );

    @PUT("divingSessions/{id}/subscribe")
    Call<String> subscribe(
            @Path("id") String id,
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType
    );

    @PUT("divingSessions/{id}/unsubscribe")
    Call<String> unsubscribeDivingSession(
            @Path("id") String id,
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType
    );

    @GET("divingSessions/{id}")
    Call<DivingSession> getDivingSession(
            @Path("id") String id,
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType
    );

    @POST("invitations")
    Call<String> invitations(
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType,
            @Body String body
    );

    @PUT("divingSessions/{id}")
    Call<String> updateDivingSession(
            @Path("id") String id,
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType,
            @Body String body
    );

    @PUT("divers/ping")
    Call<String> ping(
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType,
            @Body String body
    );

    /**
     * Creates a diving session from a caller-built body; updateDivingSession PUTs to the same
     * collection with an id.
     */
    @POST("divingSessions")
    Call<String> addDiveSessionBis(
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType,
            @Body String body
    );

    /**
     * Read as two nested levels of string-keyed maps, with string values at the inner level.
     */
    @GET("notifications")
    Call<HashMap<String, HashMap<String, String>>> getNotificationsValues(
            @Header("Authorization") String token,
            @Header("Content-Type") String contentType
    );
}
