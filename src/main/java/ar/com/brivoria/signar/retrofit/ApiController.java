/*
 * Builds Retrofit service proxies whose HTTP client stamps every request with headers read from
 * the app's default SharedPreferences at send time. All proxies share one static Retrofit builder
 * with a Gson converter, while each createService call makes its own OkHttp client, interceptor
 * and dispatcher. The interceptor reads the stored token and template on each request, so values
 * saved after a proxy is created still take effect.
 */
package ar.com.brivoria.signar.retrofit;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ar.com.brivoria.signar.activities.FirmaActivity;
import ar.com.brivoria.signar.models.Template;
import ar.com.brivoria.signar.models.TemplateData;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;

import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiController {
    /**
     * Shared by every createService call. client() swaps the client on this same builder just
     * before each build.
     */
    private static Retrofit.Builder builder =
            new Retrofit.Builder()
                    .baseUrl("http://localhost:8085/")
                    .addConverterFactory(GsonConverterFactory.create());



    public static <S> S createService(Class<S> serviceClass) {

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        httpClient.addInterceptor( new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                // FirmaActivity must already supply an application context when any request runs.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(FirmaActivity.getAppContext());
                String token = sharedPreferences.getString("token","");
                // Kept as JSON. An empty string means no template was saved, so Gson parsing is
                // skipped.
                String jsonTemplate = sharedPreferences.getString("template","");

                Template template = null;
                if (!jsonTemplate.isEmpty()){
                    Gson gson = new Gson();
                    template = gson.fromJson(jsonTemplate, Template.class);
                }

                // Request customization: add request headers
                Request.Builder requestBuilder = original.newBuilder().header("Authorization", token);

                if (template != null) {
                    TemplateData data = template.getData();
                    if (data != null && data.getSharedHeaders() != null) {
                        // header() replaces any header with the same name, so a shared header
                        // called Authorization overrides the token. A missing token sends an empty
                        // Authorization value.
                        for (Map.Entry<String, String> entry : data.getSharedHeaders().entrySet()) {
                            requestBuilder.header(entry.getKey(), entry.getValue());
                        }
                    }
                }
                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });

        Dispatcher dispatcher = new Dispatcher();
        // OkHttp applies this limit to calls queued asynchronously. Each proxy gets its own
        // dispatcher, so the limit holds per proxy, not across the app.
        dispatcher.setMaxRequests(1);
        httpClient.dispatcher(dispatcher);

        Retrofit retrofit =
                builder
                        .client(httpClient.build())
                        .build();
        return retrofit.create(serviceClass);
    }

}
