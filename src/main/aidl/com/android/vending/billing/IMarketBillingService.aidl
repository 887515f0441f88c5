package com.android.vending.billing;

import android.os.Bundle;

/** Google Play's in-app billing service, version 1: each request and its answer are a Bundle. */
interface IMarketBillingService {
    Bundle sendBillingRequest(in Bundle bundle);
}
