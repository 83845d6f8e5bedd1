package com.yy.grace;

/**
 * Stand-in for the maker's Grace HTTP library (not served): the result of a {@link Call}.
 */
public interface Callback<T> {
    void onResponse(Call<T> call, Response<T> response);

    void onFailure(Call<T> call, Throwable error);
}
