package com.yy.grace;

import com.yy.grace.networkinterceptor.GraceNetworkInterceptor;
import com.yy.grace.strategy.DefaultRetryStrategy;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Stand-in for the maker's Grace HTTP library (not served), written from GraceUtil's calls: it
 * sends each request over the default network after the request interceptors, retries as the
 * retry strategies allow, converts the body (String as text, the rest through the converter
 * factories) and tells the callback, all on the given executor.
 */
public final class Grace {
    private static final Converter<String> TEXT = (request, body, callback) -> body.string();

    private final List<Converter.Factory> converterFactories;
    private final NetworkConverter.Network network;
    private final List<RequestInterceptor> requestInterceptors;
    private final List<DefaultRetryStrategy> retryStrategies;
    private final Executor executor;

    private Grace(Builder b) {
        converterFactories = b.converterFactories;
        network = b.defaultNetwork != null ? b.defaultNetwork : b.networks.get(0);
        requestInterceptors = b.requestInterceptors;
        retryStrategies = b.retryStrategies;
        executor = b.executor;
    }

    public <T> Call<T> newCall(Request<T> request) {
        return new Call<>(this, request);
    }

    <T> void enqueue(Call<T> call, Request<T> request, Callback<T> callback) {
        executor.execute(() -> {
            T body;
            try {
                body = execute(request, callback);
            } catch (Throwable e) {
                if (callback != null) {
                    callback.onFailure(call, e);
                }
                return;
            }
            if (callback != null) {
                callback.onResponse(call, new Response<>(body));
            }
        });
    }

    private <T> T execute(Request<T> request, Callback<T> callback) throws Exception {
        okhttp3.Request raw = request.raw();
        for (RequestInterceptor interceptor : requestInterceptors) {
            raw = interceptor.intercept(raw);
        }
        Converter<T> converter = converter(request.type());
        for (int attempt = 0; ; attempt++) {
            int code = -1;
            try (okhttp3.Response response = network.newCall(raw).execute()) {
                if (!response.isSuccessful()) {
                    code = response.code();
                    throw new IOException("HTTP " + code + " " + raw.url());
                }
                return converter.convert(request, response.body(), callback);
            } catch (Exception e) {
                if (!shouldRetry(attempt, code, e, request.group())) {
                    throw e;
                }
            }
        }
    }

    private boolean shouldRetry(int attempt, int code, Throwable e, Request.Group group) {
        for (DefaultRetryStrategy strategy : retryStrategies) {
            if (attempt < strategy.retryTimes() && strategy.enableRetry(code, e, group)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private <T> Converter<T> converter(Type type) {
        if (type == String.class) {
            return (Converter<T>) TEXT;
        }
        for (Converter.Factory factory : converterFactories) {
            Converter<?> converter = factory.converter(type);
            if (converter != null) {
                return (Converter<T>) converter;
            }
        }
        throw new IllegalArgumentException("no converter for " + type);
    }

    public static final class Builder {
        private final List<Converter.Factory> converterFactories = new ArrayList<>();
        private final List<NetworkConverter.Network> networks = new ArrayList<>();
        private NetworkConverter.Network defaultNetwork;
        private final List<RequestInterceptor> requestInterceptors = new ArrayList<>();
        private final List<DefaultRetryStrategy> retryStrategies = new ArrayList<>();
        private Executor executor;

        public Builder addConverterFactory(Converter.Factory factory) {
            converterFactories.add(factory);
            return this;
        }

        public Builder addNetworkFactory(NetworkConverter.Network network) {
            networks.add(network);
            return this;
        }

        public Builder setDefaultNetwork(NetworkConverter.Network network) {
            defaultNetwork = network;
            return this;
        }

        /** A null interceptor is ignored. */
        public Builder addRequestInterceptor(RequestInterceptor interceptor) {
            if (interceptor != null) {
                requestInterceptors.add(interceptor);
            }
            return this;
        }

        /** Accepted for the caller; see {@link GraceNetworkInterceptor}. */
        public Builder setNetworkInterceptor(GraceNetworkInterceptor interceptor) {
            return this;
        }

        public Builder executor(Executor executor) {
            this.executor = executor;
            return this;
        }

        public Builder addRetryStrategy(DefaultRetryStrategy strategy) {
            retryStrategies.add(strategy);
            return this;
        }

        public Grace build() {
            return new Grace(this);
        }
    }
}
