/*
 * Builds an OfferRepository around the given FundingOptionsDao; the module holds no state, so each
 * call creates a new repository.
 */
package com.paypal.pyplcheckout.di

import com.paypal.pyplcheckout.data.daos.fundingoptions.FundingOptionsDao
import com.paypal.pyplcheckout.data.repositories.OfferRepository

class OffersModule {
    fun providesOfferRepository(fundingOptionsDao: FundingOptionsDao): OfferRepository {
        return OfferRepository(fundingOptionsDao)
    }
}
