/*
 * Builds an OfferRepository by taking a FundingOptionsDao from fundingOptionsDaoProvider and
 * passing it to the module's providesOfferRepository. The static create and
 * providesOfferRepository methods let callers build the factory or call the module directly. get
 * chains these steps on every call.
 */
package com.paypal.pyplcheckout.di;

import com.paypal.pyplcheckout.data.daos.fundingoptions.FundingOptionsDao;
import com.paypal.pyplcheckout.data.repositories.OfferRepository;

import ib.d_2;
import ib.g_2;

import jb.a_2;

public final class OffersModule_ProvidesOfferRepositoryFactory implements d_2 {
  private final OffersModule module;

  private final a_2 fundingOptionsDaoProvider;

  public OffersModule_ProvidesOfferRepositoryFactory(OffersModule module,
      a_2 fundingOptionsDaoProvider) {
    this.module = module;
    this.fundingOptionsDaoProvider = fundingOptionsDaoProvider;
  }

  public static OffersModule_ProvidesOfferRepositoryFactory create(OffersModule module,
      a_2 fundingOptionsDaoProvider) {
    return new OffersModule_ProvidesOfferRepositoryFactory(module, fundingOptionsDaoProvider);
  }

  public static OfferRepository providesOfferRepository(OffersModule instance,
      FundingOptionsDao fundingOptionsDao) {
    return (OfferRepository) g_2.c(instance.providesOfferRepository(fundingOptionsDao));
  }

  @Override
  public OfferRepository get() {
    // The dao is fetched inside get, not at construction, so the factory holds only the provider
    // and asks it again on each call.
    return providesOfferRepository(module, (FundingOptionsDao) fundingOptionsDaoProvider.get());
  }
}
