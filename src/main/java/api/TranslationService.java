package api;

import model.TranslationRequest;
import model.TranslationResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The translation service: texts for a list of keys in one locale.
 */
public interface TranslationService {

    /**
     * Returns a Call that has not run yet; the caller starts it with execute or enqueue.
     */
    @POST("translate")
    Call<TranslationResponse> translate(@Body TranslationRequest request);
}
