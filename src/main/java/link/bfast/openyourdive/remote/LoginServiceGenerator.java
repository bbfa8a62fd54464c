/*
 * Builds one shared Retrofit with a Gson converter at class load and creates service proxies from
 * it.
 */
package link.bfast.openyourdive.remote;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LoginServiceGenerator {

    /**
     * Read once at class load, so later changes here never reach the built instance; a base URL
     * not ending in '/' makes class initialization fail.
     */
    public static String BASE_URL = System.getProperty("openyourdive.api", "https://api.example/");
    private static Retrofit.Builder builder = new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create());

    private static Retrofit retrofit = builder.build();

    private static OkHttpClient.Builder httpClient =
            new OkHttpClient.Builder();

    public static <S> S createService(Class<S> serviceClass) {
        return retrofit.create(serviceClass);
    }
}
