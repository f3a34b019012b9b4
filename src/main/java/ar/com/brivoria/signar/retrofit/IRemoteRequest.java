/*
 * The Retrofit contract for three remote calls. Each call takes its full target through @Url,
 * which replaces the base URL, and returns raw bytes, a Gson JSON tree or the upload response.
 */
package ar.com.brivoria.signar.retrofit;

import com.google.gson.JsonElement;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface IRemoteRequest {
    @GET
    Call<ResponseBody> getFileFromUrl(@Url String url);
    @GET
    Call<JsonElement> getTemplateFromUrl(@Url String url);
    @POST
    Call<ResponseBody> uploadFileFromUrl(@Url String url, @Body RequestBody file);

}
