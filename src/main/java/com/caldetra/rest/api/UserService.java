/*
 * Wraps account-related server calls in static methods, each of which sends a CaldetraRequest
 * through Caldetra.client.getNetworkApi(), enqueues it with Retrofit, and reports the outcome to a
 * ServiceListener as onSuccess(data) or onFail(code, message). Every reply goes through the same
 * decision order. A missing body fails with ResponseCode.ERROR. A 2xx reply with a positive
 * responseCode succeeds. An authorization or security code with retries left calls
 * BaseService.refreshUser and resends recursively. Anything else passes back the server's own code
 * and message. The retry path overwrites the session on the caller's request object with the one
 * in Caldetra.preferenceHelper, so one request instance carries every attempt, and retryTimes
 * drops by one per refresh until it reaches zero.
 */
package com.caldetra.rest.api;

import com.caldetra.Caldetra;
import com.caldetra.rest.models.CheckedInResponse;
import com.caldetra.rest.models.CreditCard;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.CaldetraResponse;
import com.caldetra.rest.models.CaldetraResponseList;
import com.caldetra.rest.models.ReferralObjectResponse;
import com.caldetra.rest.models.SystemStatus;
import com.caldetra.rest.models.User;
import com.caldetra.rest.models.requests.CallButlerRequest;
import com.caldetra.rest.models.requests.EmailReferRequest;
import com.caldetra.rest.models.requests.FeedbackRequest;
import com.caldetra.rest.models.requests.GiftCreditsRequest;
import com.caldetra.rest.models.requests.RedeemCreditsRequest;
import com.caldetra.rest.models.requests.RemoveCardRequest;
import com.caldetra.rest.models.requests.SendVerificationEmailRequest;
import com.caldetra.rest.models.requests.SendVerificationSmsRequest;
import com.caldetra.rest.models.requests.UpdateUserRequest;
import com.caldetra.rest.models.requests.VerifyPhoneRequest;
import com.caldetra.rest.retrofit.CaldetraCallback;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Has no fields and no instance state; every method returns as soon as the call is queued, and the
 * listener is notified later from the Retrofit callback, never before the method returns.
 */
public class UserService extends BaseService {

    /**
     * Fetches a SystemStatus; retryTimes caps session refreshes, so 0 reports an auth error at
     * once, while 2 allows up to three sends in total if each reply is an auth error and each
     * refresh succeeds.
     */
    public static void systemStatus(final int retryTimes, final CaldetraRequest<SystemStatus.Request> request, final ServiceListener<SystemStatus> listener) {
        // enqueue does not block; the anonymous CaldetraCallback below decides the outcome when
        // Retrofit delivers the reply or the failure.
        Caldetra.client.getNetworkApi().systemStatus(request).enqueue(new CaldetraCallback<CaldetraResponse.SystemStatus>(){

            @Override
            public void onResponse(Call<CaldetraResponse.SystemStatus> call, Response<CaldetraResponse.SystemStatus> response){
                // The parent callback's onResponse runs first on every reply, before any branch
                // below notifies the listener.
                super.onResponse(call, response);
                // Retrofit leaves body() null for a non-2xx HTTP status or an empty body, so those
                // replies all end here as ERROR with a null message, and the HTTP status code is
                // not passed on.
                if(response.body() == null){
                    listener.onFail(ResponseCode.ERROR, null);
                } else if(response.isSuccessful() && response.body().responseCode > 0){
                    // Success needs both a 2xx status and a positive application responseCode;
                    // data is forwarded without a null check.
                    listener.onSuccess(response.body().data);

                } else if((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0){
                    // Only the two session-related codes lead here, and only while retryTimes is
                    // above zero; with retries used up the same codes drop to the final branch.
                    BaseService.refreshUser(new ServiceListener<Void>(){
                        @Override
                        public void onSuccess(Void response){
                            // The new session must be written into the request before resending,
                            // or the retry would carry the session that was just rejected.
                            request.session = Caldetra.preferenceHelper.getSession();
                            // The decrement ends the recursion: starting at 1, an auth error
                            // refreshes and resends with 0, and a second auth error then goes to
                            // onFail with the server's code.
                            systemStatus(retryTimes-1, request, listener);
                        }

                        @Override
                        public void onFail(int code, String msg){
                            // A failed refresh reports the refresh's own code and message, and the
                            // original request is not sent again.
                            listener.onFail(code, msg);
                        }
                    });

                } else {
                    // Keeps the server's responseCode and responseMsg so callers can tell a server
                    // rejection apart from the local ERROR code.
                    listener.onFail(response.body().responseCode, response.body().responseMsg);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.SystemStatus> call, Throwable t){
                // Retrofit calls onFailure for network errors and for replies it cannot convert;
                // the Throwable is dropped, and this path never retries.
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Sends a User for registration and delivers the User from the reply's data, not the object
     * that was sent; replies are handled in the same order as systemStatus.
     */
    public static void register(final int retryTimes, final CaldetraRequest<User> request, final ServiceListener<User> listener) {
        Caldetra.client.getNetworkApi().register(request).enqueue(new CaldetraCallback<CaldetraResponse.User>(){

            @Override
            public void onResponse(Call<CaldetraResponse.User> call, Response<CaldetraResponse.User> response){
                super.onResponse(call, response);
                if(response.body() == null){
                    listener.onFail(ResponseCode.ERROR, null);
                } else if(response.isSuccessful() && response.body().responseCode > 0){
                    listener.onSuccess(response.body().data);

                } else if((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0){
                    // Even a registration reply with an authorization or security code takes the
                    // refresh-and-resend path while retries remain.
                    BaseService.refreshUser(new ServiceListener<Void>(){
                        @Override
                        public void onSuccess(Void response){
                            // The session is read only after refreshUser reports success, so the
                            // resend uses whatever value preferenceHelper holds at that moment.
                            request.session = Caldetra.preferenceHelper.getSession();
                            register(retryTimes-1, request, listener);
                        }

                        @Override
                        public void onFail(int code, String msg){
                            listener.onFail(code, msg);
                        }
                    });

                } else {
                    listener.onFail(response.body().responseCode, response.body().responseMsg);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.User> call, Throwable t){
                // A network failure during registration gives only ERROR; the caller cannot tell
                // whether the server received the request.
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Sends credentials as a User and returns the server's User; an auth-code reply may cause a
     * refresh followed by a second login with the same request.
     */
    public static void login(final int retryTimes, final CaldetraRequest<User> request, final ServiceListener<User> listener) {
        Caldetra.client.getNetworkApi().login(request).enqueue(new CaldetraCallback<CaldetraResponse.User>(){

            @Override
            public void onResponse(Call<CaldetraResponse.User> call, Response<CaldetraResponse.User> response){
                super.onResponse(call, response);
                if(response.body() == null){
                    listener.onFail(ResponseCode.ERROR, null);
                } else if(response.isSuccessful() && response.body().responseCode > 0){
                    listener.onSuccess(response.body().data);

                } else if((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0){
                    BaseService.refreshUser(new ServiceListener<Void>(){
                        @Override
                        public void onSuccess(Void response){
                            request.session = Caldetra.preferenceHelper.getSession();
                            // login is the retry target, so the resent request is the same object
                            // with only its session replaced.
                            login(retryTimes-1, request, listener);
                        }

                        @Override
                        public void onFail(int code, String msg){
                            listener.onFail(code, msg);
                        }
                    });

                } else {
                    // A rejected login reaches the caller with the server's code and message,
                    // distinct from ERROR for transport or empty-body problems.
                    listener.onFail(response.body().responseCode, response.body().responseMsg);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.User> call, Throwable t){
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Sends a request with no payload, since CaldetraRequest<Void> carries no data, and returns
     * the current User.
     */
    public static void getUserInfo(final int retryTimes, final CaldetraRequest<Void> request, final ServiceListener<User> listener) {
        Caldetra.client.getNetworkApi().getUserInfo(request).enqueue(new CaldetraCallback<CaldetraResponse.User>(){

            @Override
            public void onResponse(Call<CaldetraResponse.User> call, Response<CaldetraResponse.User> response){
                super.onResponse(call, response);
                if(response.body() == null){
                    listener.onFail(ResponseCode.ERROR, null);
                } else if(response.isSuccessful() && response.body().responseCode > 0){
                    listener.onSuccess(response.body().data);

                } else if((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0){
                    BaseService.refreshUser(new ServiceListener<Void>(){
                        @Override
                        public void onSuccess(Void response){
                            // The session is the only part of this request that the retry path
                            // changes.
                            request.session = Caldetra.preferenceHelper.getSession();
                            getUserInfo(retryTimes-1, request, listener);
                        }

                        @Override
                        public void onFail(int code, String msg){
                            listener.onFail(code, msg);
                        }
                    });

                } else {
                    listener.onFail(response.body().responseCode, response.body().responseMsg);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.User> call, Throwable t){
                // Failures carry no message here, so callers must rely on the code alone.
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Unlike most methods in this class, accepts a null listener: the call is still sent, and its
     * outcome is ignored.
     */
    public static void logout(final int retryTimes, final CaldetraRequest<Void> request, final ServiceListener<Void> listener) {
        Caldetra.client.getNetworkApi().logout(request).enqueue(new CaldetraCallback<CaldetraResponse.Empty>(){

            @Override
            public void onResponse(Call<CaldetraResponse.Empty> call, Response<CaldetraResponse.Empty> response){
                super.onResponse(call, response);

                // This guard must come before every branch, because each branch calls listener and
                // would throw a NullPointerException if none was given.
                if(listener == null){
                    return;
                }

                if(response.body() == null){
                    listener.onFail(ResponseCode.ERROR, null);
                } else if(response.isSuccessful() && response.body().responseCode > 0){
                    // A ServiceListener<Void> can only receive null in onSuccess, so the callback
                    // itself is the success signal.
                    listener.onSuccess(response.body().data);

                } else if((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0){
                    // Reached only with a non-null listener, because the guard returned earlier;
                    // the recursive logout passes that same listener along.
                    BaseService.refreshUser(new ServiceListener<Void>(){
                        @Override
                        public void onSuccess(Void response){
                            request.session = Caldetra.preferenceHelper.getSession();
                            logout(retryTimes-1, request, listener);
                        }

                        @Override
                        public void onFail(int code, String msg){
                            listener.onFail(code, msg);
                        }
                    });

                } else {
                    listener.onFail(response.body().responseCode, response.body().responseMsg);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.Empty> call, Throwable t){
                // Mirrors the guard in onResponse so that a network failure without a listener
                // does nothing.
                if(listener == null){
                    return;
                }
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Sends a User and reports only success or failure, since its listener is typed Void.
     */
    public static void forgotPassword(final int retryTimes, final CaldetraRequest<User> request, final ServiceListener<Void> listener) {
        Caldetra.client.getNetworkApi().forgotPassword(request).enqueue(new CaldetraCallback<CaldetraResponse.Empty>(){

            @Override
            public void onResponse(Call<CaldetraResponse.Empty> call, Response<CaldetraResponse.Empty> response){
                super.onResponse(call, response);
                if(response.body() == null){
                    listener.onFail(ResponseCode.ERROR, null);
                } else if(response.isSuccessful() && response.body().responseCode > 0){
                    listener.onSuccess(response.body().data);

                } else if((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0){
                    BaseService.refreshUser(new ServiceListener<Void>(){
                        @Override
                        public void onSuccess(Void response){
                            request.session = Caldetra.preferenceHelper.getSession();
                            // An auth-code reply can send the same password-reset request a second
                            // time after a refresh.
                            forgotPassword(retryTimes-1, request, listener);
                        }

                        @Override
                        public void onFail(int code, String msg){
                            listener.onFail(code, msg);
                        }
                    });

                } else {
                    listener.onFail(response.body().responseCode, response.body().responseMsg);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.Empty> call, Throwable t){
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Returns the user's cards as a List<CreditCard> taken from a CaldetraResponseList reply
     * rather than a single-object CaldetraResponse.
     */
    public static void getUserCreditCards(final int retryTimes, final CaldetraRequest<Void> request, final ServiceListener<List<CreditCard>> listener) {
        Caldetra.client.getNetworkApi().getUserCreditCards(request).enqueue(new CaldetraCallback<CaldetraResponseList.CreditCards>(){

            @Override
            public void onResponse(Call<CaldetraResponseList.CreditCards> call, Response<CaldetraResponseList.CreditCards> response){
                super.onResponse(call, response);
                if(response.body() == null){
                    listener.onFail(ResponseCode.ERROR, null);
                } else if(response.isSuccessful() && response.body().responseCode > 0){
                    // The list in data goes to the listener as received, with no null or emptiness
                    // check here.
                    listener.onSuccess(response.body().data);

                } else if((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0){
                    BaseService.refreshUser(new ServiceListener<Void>(){
                        @Override
                        public void onSuccess(Void response){
                            request.session = Caldetra.preferenceHelper.getSession();
                            // The resend asks for the whole list again with the refreshed session;
                            // nothing from the rejected reply is kept.
                            getUserCreditCards(retryTimes-1, request, listener);
                        }

                        @Override
                        public void onFail(int code, String msg){
                            listener.onFail(code, msg);
                        }
                    });

                } else {
                    listener.onFail(response.body().responseCode, response.body().responseMsg);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponseList.CreditCards> call, Throwable t){
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Sends a RedeemCreditsRequest; because a refresh resends the same object, an auth-code reply
     * leads to a second submission of the same redemption.
     */
    public static void redeemCredits(final int retryTimes, final CaldetraRequest<RedeemCreditsRequest> request, final ServiceListener<Void> listener) {
        Caldetra.client.getNetworkApi().redeemCredits(request).enqueue(new CaldetraCallback<CaldetraResponse.Empty>(){

            @Override
            public void onResponse(Call<CaldetraResponse.Empty> call, Response<CaldetraResponse.Empty> response){
                super.onResponse(call, response);
                if(response.body() == null){
                    listener.onFail(ResponseCode.ERROR, null);
                } else if(response.isSuccessful() && response.body().responseCode > 0){
                    listener.onSuccess(response.body().data);

                } else if((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0){
                    BaseService.refreshUser(new ServiceListener<Void>(){
                        @Override
                        public void onSuccess(Void response){
                            // Session replacement is the only change before the resend; the
                            // redemption fields stay as the caller set them.
                            request.session = Caldetra.preferenceHelper.getSession();
                            redeemCredits(retryTimes-1, request, listener);
                        }

                        @Override
                        public void onFail(int code, String msg){
                            listener.onFail(code, msg);
                        }
                    });

                } else {
                    // Server rejections of the redemption are reported with the server's code
                    // rather than retried.
                    listener.onFail(response.body().responseCode, response.body().responseMsg);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.Empty> call, Throwable t){
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Sends a GiftCreditsRequest and reports only success or failure; retry and failure handling
     * match redeemCredits.
     */
    public static void giftCredits(final int retryTimes, final CaldetraRequest<GiftCreditsRequest> request, final ServiceListener<Void> listener) {
        Caldetra.client.getNetworkApi().giftCredits(request).enqueue(new CaldetraCallback<CaldetraResponse.Empty>(){

            @Override
            public void onResponse(Call<CaldetraResponse.Empty> call, Response<CaldetraResponse.Empty> response){
                super.onResponse(call, response);
                if(response.body() == null){
                    listener.onFail(ResponseCode.ERROR, null);
                } else if(response.isSuccessful() && response.body().responseCode > 0){
                    listener.onSuccess(response.body().data);

                } else if((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0){
                    BaseService.refreshUser(new ServiceListener<Void>(){
                        @Override
                        public void onSuccess(Void response){
                            request.session = Caldetra.preferenceHelper.getSession();
                            // Each resend passes retryTimes-1, so a gift is submitted at most
                            // retryTimes+1 times.
                            giftCredits(retryTimes-1, request, listener);
                        }

                        @Override
                        public void onFail(int code, String msg){
                            listener.onFail(code, msg);
                        }
                    });

                } else {
                    // Any non-positive code other than the two session codes ends here without a
                    // resend.
                    listener.onFail(response.body().responseCode, response.body().responseMsg);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.Empty> call, Throwable t){
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Sends an EmailReferRequest and receives a list of ReferralObjectResponse through a
     * CaldetraResponseList reply.
     */
    public static void Refer(final int retryTimes, final CaldetraRequest<EmailReferRequest> request, final ServiceListener<List<ReferralObjectResponse>> listener) {
        Caldetra.client.getNetworkApi().Refer(request).enqueue(new CaldetraCallback<CaldetraResponseList.ReferralObject>(){

            @Override
            public void onResponse(Call<CaldetraResponseList.ReferralObject> call, Response<CaldetraResponseList.ReferralObject> response){
                super.onResponse(call, response);
                if(response.body() == null){
                    listener.onFail(ResponseCode.ERROR, null);
                } else if(response.isSuccessful() && response.body().responseCode > 0){
                    // Delivers the referral list exactly as the reply's data field holds it.
                    listener.onSuccess(response.body().data);

                } else if((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0){
                    BaseService.refreshUser(new ServiceListener<Void>(){
                        @Override
                        public void onSuccess(Void response){
                            request.session = Caldetra.preferenceHelper.getSession();
                            // Retries the same referral request, so a successful retry submits it
                            // a second time.
                            Refer(retryTimes-1, request, listener);
                        }

                        @Override
                        public void onFail(int code, String msg){
                            listener.onFail(code, msg);
                        }
                    });

                } else {
                    listener.onFail(response.body().responseCode, response.body().responseMsg);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponseList.ReferralObject> call, Throwable t){
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Takes no payload and fetches the same ReferralObjectResponse list type that Refer returns.
     */
    public static void GetReferrals(final int retryTimes, final CaldetraRequest<Void> request, final ServiceListener<List<ReferralObjectResponse>> listener) {
        Caldetra.client.getNetworkApi().GetReferrals(request).enqueue(new CaldetraCallback<CaldetraResponseList.ReferralObject>(){

            @Override
            public void onResponse(Call<CaldetraResponseList.ReferralObject> call, Response<CaldetraResponseList.ReferralObject> response){
                super.onResponse(call, response);
                if(response.body() == null){
                    listener.onFail(ResponseCode.ERROR, null);
                } else if(response.isSuccessful() && response.body().responseCode > 0){
                    // The list is passed through unchecked, as in getUserCreditCards.
                    listener.onSuccess(response.body().data);

                } else if((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0){
                    BaseService.refreshUser(new ServiceListener<Void>(){
                        @Override
                        public void onSuccess(Void response){
                            request.session = Caldetra.preferenceHelper.getSession();
                            GetReferrals(retryTimes-1, request, listener);
                        }

                        @Override
                        public void onFail(int code, String msg){
                            listener.onFail(code, msg);
                        }
                    });

                } else {
                    // Reports the server's responseCode and responseMsg when the referral list is
                    // refused.
                    listener.onFail(response.body().responseCode, response.body().responseMsg);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponseList.ReferralObject> call, Throwable t){
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Fetches a CheckedInResponse using only the session on a payload-free request.
     */
    public static void CheckedIn(final int retryTimes, final CaldetraRequest<Void> request, final ServiceListener<CheckedInResponse> listener) {
        Caldetra.client.getNetworkApi().CheckedIn(request).enqueue(new CaldetraCallback<CaldetraResponse.CheckedInResponse>(){

            @Override
            public void onResponse(Call<CaldetraResponse.CheckedInResponse> call, Response<CaldetraResponse.CheckedInResponse> response){
                super.onResponse(call, response);
                if(response.body() == null){
                    listener.onFail(ResponseCode.ERROR, null);
                } else if(response.isSuccessful() && response.body().data != null && response.body().responseCode > 0){
                    // Reached only when data is also non-null; a positive responseCode with null
                    // data skips onSuccess, is tested against the two session codes, and otherwise
                    // goes to onFail with the server's code and message.
                    listener.onSuccess(response.body().data);

                } else if((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0){
                    BaseService.refreshUser(new ServiceListener<Void>(){
                        @Override
                        public void onSuccess(Void response){
                            request.session = Caldetra.preferenceHelper.getSession();
                            CheckedIn(retryTimes-1, request, listener);
                        }

                        @Override
                        public void onFail(int code, String msg){
                            listener.onFail(code, msg);
                        }
                    });

                } else {
                    // This branch also takes replies whose responseCode was positive but whose
                    // data was null.
                    listener.onFail(response.body().responseCode, response.body().responseMsg);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.CheckedInResponse> call, Throwable t){
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Sends a CallButlerRequest and reports only success or failure through a Void listener.
     */
    public static void callButler(final int retryTimes, final CaldetraRequest<CallButlerRequest> request, final ServiceListener<Void> listener) {
        Caldetra.client.getNetworkApi().callButler(request).enqueue(new CaldetraCallback<CaldetraResponse.Empty>(){

            @Override
            public void onResponse(Call<CaldetraResponse.Empty> call, Response<CaldetraResponse.Empty> response){
                super.onResponse(call, response);
                if(response.body() == null){
                    listener.onFail(ResponseCode.ERROR, null);
                } else if(response.isSuccessful() && response.body().responseCode > 0){
                    listener.onSuccess(response.body().data);

                } else if((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0){
                    BaseService.refreshUser(new ServiceListener<Void>(){
                        @Override
                        public void onSuccess(Void response){
                            request.session = Caldetra.preferenceHelper.getSession();
                            // An auth-code reply followed by a successful refresh sends the same
                            // request once more.
                            callButler(retryTimes-1, request, listener);
                        }

                        @Override
                        public void onFail(int code, String msg){
                            listener.onFail(code, msg);
                        }
                    });

                } else {
                    listener.onFail(response.body().responseCode, response.body().responseMsg);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.Empty> call, Throwable t){
                // A network failure gives ERROR with no message and does not resend.
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Sends a RemoveCardRequest; success returns no data, so the caller learns of the outcome only
     * through the callback.
     */
    public static void removeUserCreditCard(final int retryTimes, final CaldetraRequest<RemoveCardRequest> request, final ServiceListener<Void> listener) {
        Caldetra.client.getNetworkApi().removeUserCreditCard(request).enqueue(new CaldetraCallback<CaldetraResponse.Empty>(){

            @Override
            public void onResponse(Call<CaldetraResponse.Empty> call, Response<CaldetraResponse.Empty> response){
                super.onResponse(call, response);
                if(response.body() == null){
                    listener.onFail(ResponseCode.ERROR, null);
                } else if(response.isSuccessful() && response.body().responseCode > 0){
                    listener.onSuccess(response.body().data);

                } else if((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0){
                    BaseService.refreshUser(new ServiceListener<Void>(){
                        @Override
                        public void onSuccess(Void response){
                            request.session = Caldetra.preferenceHelper.getSession();
                            // The refreshed session goes on the same RemoveCardRequest wrapper
                            // before it is sent again.
                            removeUserCreditCard(retryTimes-1, request, listener);
                        }

                        @Override
                        public void onFail(int code, String msg){
                            listener.onFail(code, msg);
                        }
                    });

                } else {
                    // Removal refusals keep the server's code, so the caller can tell them apart
                    // from ERROR.
                    listener.onFail(response.body().responseCode, response.body().responseMsg);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.Empty> call, Throwable t){
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Sends a FeedbackRequest and reports only whether the server accepted it.
     */
    public static void sendFeedback(final int retryTimes, final CaldetraRequest<FeedbackRequest> request, final ServiceListener<Void> listener) {
        Caldetra.client.getNetworkApi().sendFeedback(request).enqueue(new CaldetraCallback<CaldetraResponse.Empty>(){

            @Override
            public void onResponse(Call<CaldetraResponse.Empty> call, Response<CaldetraResponse.Empty> response){
                super.onResponse(call, response);
                if(response.body() == null){
                    listener.onFail(ResponseCode.ERROR, null);
                } else if(response.isSuccessful() && response.body().responseCode > 0){
                    listener.onSuccess(response.body().data);

                } else if((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0){
                    BaseService.refreshUser(new ServiceListener<Void>(){
                        @Override
                        public void onSuccess(Void response){
                            request.session = Caldetra.preferenceHelper.getSession();
                            // A retry resends the same feedback, so one successful refresh can
                            // cause a second submission.
                            sendFeedback(retryTimes-1, request, listener);
                        }

                        @Override
                        public void onFail(int code, String msg){
                            listener.onFail(code, msg);
                        }
                    });

                } else {
                    listener.onFail(response.body().responseCode, response.body().responseMsg);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.Empty> call, Throwable t){
                // The Throwable is not forwarded, so callers see ERROR without details.
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Sends a SendVerificationSmsRequest; success means only that the server accepted the request.
     */
    public static void sendVerificationSMS(final int retryTimes, final CaldetraRequest<SendVerificationSmsRequest> request, final ServiceListener<Void> listener) {
        Caldetra.client.getNetworkApi().sendVerificationSMS(request).enqueue(new CaldetraCallback<CaldetraResponse.Empty>(){

            @Override
            public void onResponse(Call<CaldetraResponse.Empty> call, Response<CaldetraResponse.Empty> response){
                super.onResponse(call, response);
                if(response.body() == null){
                    listener.onFail(ResponseCode.ERROR, null);
                } else if(response.isSuccessful() && response.body().responseCode > 0){
                    listener.onSuccess(response.body().data);

                } else if((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0){
                    BaseService.refreshUser(new ServiceListener<Void>(){
                        @Override
                        public void onSuccess(Void response){
                            // The new session is set just before the recursive call, so both
                            // attempts share one request object.
                            request.session = Caldetra.preferenceHelper.getSession();
                            sendVerificationSMS(retryTimes-1, request, listener);
                        }

                        @Override
                        public void onFail(int code, String msg){
                            listener.onFail(code, msg);
                        }
                    });

                } else {
                    // A server refusal to send the SMS keeps its responseCode and responseMsg for
                    // the caller.
                    listener.onFail(response.body().responseCode, response.body().responseMsg);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.Empty> call, Throwable t){
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Sends a VerifyPhoneRequest and reports success or failure; no user data comes back through
     * this call.
     */
    public static void verifyPhone(final int retryTimes, final CaldetraRequest<VerifyPhoneRequest> request, final ServiceListener<Void> listener) {
        Caldetra.client.getNetworkApi().verifyPhone(request).enqueue(new CaldetraCallback<CaldetraResponse.Empty>(){

            @Override
            public void onResponse(Call<CaldetraResponse.Empty> call, Response<CaldetraResponse.Empty> response){
                super.onResponse(call, response);
                if(response.body() == null){
                    listener.onFail(ResponseCode.ERROR, null);
                } else if(response.isSuccessful() && response.body().responseCode > 0){
                    listener.onSuccess(response.body().data);

                } else if((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0){
                    BaseService.refreshUser(new ServiceListener<Void>(){
                        @Override
                        public void onSuccess(Void response){
                            request.session = Caldetra.preferenceHelper.getSession();
                            // A refresh leads to a resend of the same verification request with
                            // retryTimes-1.
                            verifyPhone(retryTimes-1, request, listener);
                        }

                        @Override
                        public void onFail(int code, String msg){
                            listener.onFail(code, msg);
                        }
                    });

                } else {
                    // A rejected verification reaches the caller with the server's own code and
                    // message.
                    listener.onFail(response.body().responseCode, response.body().responseMsg);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.Empty> call, Throwable t){
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Sends an UpdateUserRequest and returns the User from the reply.
     */
    public static void updateUser(final int retryTimes, final CaldetraRequest<UpdateUserRequest> request, final ServiceListener<User> listener) {
        Caldetra.client.getNetworkApi().updateUser(request).enqueue(new CaldetraCallback<CaldetraResponse.User>(){

            @Override
            public void onResponse(Call<CaldetraResponse.User> call, Response<CaldetraResponse.User> response){
                super.onResponse(call, response);
                if(response.body() == null){
                    listener.onFail(ResponseCode.ERROR, null);
                } else if(response.isSuccessful() && response.body().data != null && response.body().responseCode > 0){
                    // Like CheckedIn, requires non-null data as well as a positive code, so a
                    // listener given a User here never receives null.
                    listener.onSuccess(response.body().data);

                } else if((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0){
                    BaseService.refreshUser(new ServiceListener<Void>(){
                        @Override
                        public void onSuccess(Void response){
                            request.session = Caldetra.preferenceHelper.getSession();
                            updateUser(retryTimes-1, request, listener);
                        }

                        @Override
                        public void onFail(int code, String msg){
                            listener.onFail(code, msg);
                        }
                    });

                } else {
                    // This branch also takes positive-code replies that carried no User.
                    listener.onFail(response.body().responseCode, response.body().responseMsg);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.User> call, Throwable t){
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Sends a SendVerificationEmailRequest; it reports only success or failure through a Void
     * listener.
     */
    public static void sendVerificationEmail(final int retryTimes, final CaldetraRequest<SendVerificationEmailRequest> request, final ServiceListener<Void> listener) {
        Caldetra.client.getNetworkApi().sendVerificationEmail(request).enqueue(new CaldetraCallback<CaldetraResponse.Empty>(){

            @Override
            public void onResponse(Call<CaldetraResponse.Empty> call, Response<CaldetraResponse.Empty> response){
                super.onResponse(call, response);
                if(response.body() == null){
                    listener.onFail(ResponseCode.ERROR, null);
                } else if(response.isSuccessful() && response.body().responseCode > 0){
                    listener.onSuccess(response.body().data);

                } else if((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0){
                    BaseService.refreshUser(new ServiceListener<Void>(){
                        @Override
                        public void onSuccess(Void response){
                            request.session = Caldetra.preferenceHelper.getSession();
                            // The retry resends the same email request with the refreshed session
                            // and one fewer retry.
                            sendVerificationEmail(retryTimes-1, request, listener);
                        }

                        @Override
                        public void onFail(int code, String msg){
                            listener.onFail(code, msg);
                        }
                    });

                } else {
                    listener.onFail(response.body().responseCode, response.body().responseMsg);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.Empty> call, Throwable t){
                // Transport failures end as ERROR with a null message and are never retried.
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

}
