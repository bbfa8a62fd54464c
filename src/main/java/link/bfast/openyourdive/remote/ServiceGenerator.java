/*
 * Builds one Retrofit instance when the class loads and creates API interfaces from it, so every
 * service shares one base URL and one set of converters.
 */
package link.bfast.openyourdive.remote;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ServiceGenerator {

    /**
     * Retrofit tries converters in the order they were added: scalars handles String and primitive
     * bodies as raw values, and Gson, which accepts any type, must come last.
     */
    private static Retrofit.Builder builder = new Retrofit.Builder()
            .baseUrl(LoginServiceGenerator.BASE_URL)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create());

    private static Retrofit retrofit = builder.build();

    public static <S> S createService(Class<S> serviceClass) {
        return retrofit.create(serviceClass);
    }
}
