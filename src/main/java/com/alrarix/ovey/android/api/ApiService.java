/*
 * Lazily builds and caches three Retrofit service proxies, each on its own OkHttp client with 15 s
 * connect, 20 s read and 15 s write timeouts. All three share one interceptor, so every request
 * carries the current ticket id as a header. The monitoring and panel services use URLs from
 * HttpsCompatUtil with Retrofit's default converter, while the beacon service gets a Gson
 * converter that maps snake_case JSON names.
 */
package com.alrarix.ovey.android.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.bind.DateTypeAdapter;
import com.alrarix.ovey.android.OveyConfiguration;
import com.alrarix.ovey.android.api.v2.PanelApi;
import com.alrarix.ovey.android.util.HttpsCompatUtil;
import com.squareup.okhttp.OkHttpClient;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class ApiService {

    /**
     * Double-checked locking with a volatile field yields one ApiService per process.
     */
    private static volatile ApiService sharedInstance;

    private MonitoringApi monitoringApi;
    private PanelApi panelApiService;
    private BeaconApi beaconApiService;


    public static ApiService getInstance() {
        if (sharedInstance == null) {
            synchronized (ApiService.class) {
                if (sharedInstance == null) {
                    sharedInstance = new ApiService();
                }
            }
        }
        return sharedInstance;
    }

    /**
     * Reads the ticket id at request time rather than build time, so a ticket saved after a proxy
     * was created is still sent.
     */
    private RequestInterceptor requestInterceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            String ticketId = OveyConfiguration.getInstance().getTicketId();
            request.addHeader("ALRARIX-SSOTICKET", ticketId);
        }
    };

    /**
     * Built on the first call and reused afterwards; later calls return the same proxy.
     */
    public MonitoringApi getMonitoringApi() {
        if (monitoringApi == null) {

            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.setConnectTimeout(15, TimeUnit.SECONDS);
            okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
            okHttpClient.setWriteTimeout(15, TimeUnit.SECONDS);

            RestAdapter oveyRestAdaptor = new RestAdapter.Builder()
                    .setClient(new OkClient(okHttpClient))
                    .setEndpoint(HttpsCompatUtil.getSurveyUrl(""))
                    .setRequestInterceptor(requestInterceptor)
                    .build();

            monitoringApi = oveyRestAdaptor.create(MonitoringApi.class);
        }
        return monitoringApi;
    }

    /**
     * Same client setup as the monitoring proxy, pointed at the panel URL instead.
     */
    public PanelApi getPanelApiService() {
        if (panelApiService == null) {

            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.setConnectTimeout(15, TimeUnit.SECONDS);
            okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
            okHttpClient.setWriteTimeout(15, TimeUnit.SECONDS);

            RestAdapter panelRestAdapter = new RestAdapter.Builder()
                    .setClient(new OkClient(okHttpClient))
                    .setEndpoint(HttpsCompatUtil.getPanelUrl(""))
                    .setRequestInterceptor(requestInterceptor)
                    .build();

            panelApiService = panelRestAdapter.create(PanelApi.class);
        }
        return panelApiService;
    }

    public BeaconApi getBeaconApiService() {
        if (beaconApiService == null) {

            // LOWER_CASE_WITH_UNDERSCORES maps a JSON key such as created_at to a field named
            // createdAt, and DateTypeAdapter handles Date fields.
            Gson gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .registerTypeAdapter(Date.class, new DateTypeAdapter())
                    .create();

            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.setConnectTimeout(15, TimeUnit.SECONDS);
            okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
            okHttpClient.setWriteTimeout(15, TimeUnit.SECONDS);

            // Unlike the other two, this endpoint is a fixed host passed through getProperUrl, and
            // responses are parsed with the Gson set up above.
            RestAdapter staticRestAdapter = new RestAdapter.Builder()
                    .setClient(new OkClient(okHttpClient))
                    .setEndpoint(HttpsCompatUtil.getProperUrl("https://static.surveyapp.example"))
                    .setRequestInterceptor(requestInterceptor)
                    .setConverter(new GsonConverter(gson))
                    .build();
            beaconApiService = staticRestAdapter.create(BeaconApi.class);
        }
        return beaconApiService;

    }

}
