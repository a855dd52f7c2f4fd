/*
 * Creates a BillingAgreementsSetBalancePrefUseCase by handing a repository from repositoryProvider
 * to its constructor. Each get call builds a new use case, and newInstance does the same for
 * callers that already hold a repository.
 */
package com.paypal.pyplcheckout.domain.billingagreements;

import com.paypal.pyplcheckout.data.repositories.BillingAgreementsRepository;

import ib.d_2;

import jb.a_2;

public final class BillingAgreementsSetBalancePrefUseCase_Factory implements d_2 {
  private final a_2 repositoryProvider;

  public BillingAgreementsSetBalancePrefUseCase_Factory(a_2 repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public static BillingAgreementsSetBalancePrefUseCase_Factory create(a_2 repositoryProvider) {
    return new BillingAgreementsSetBalancePrefUseCase_Factory(repositoryProvider);
  }

  public static BillingAgreementsSetBalancePrefUseCase newInstance(
      BillingAgreementsRepository repository) {
    return new BillingAgreementsSetBalancePrefUseCase(repository);
  }

  @Override
  public BillingAgreementsSetBalancePrefUseCase get() {
    // The cast needs repositoryProvider.get() to return a BillingAgreementsRepository; any other
    // object throws ClassCastException here.
    return newInstance((BillingAgreementsRepository) repositoryProvider.get());
  }
}
