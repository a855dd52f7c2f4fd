/*
 * Passes an alwaysUse flag, unchanged, to the repository's setAlwaysUseBalancePreference; calling
 * the use case as a function returns nothing.
 */
package com.paypal.pyplcheckout.domain.billingagreements

import com.paypal.pyplcheckout.data.repositories.BillingAgreementsRepository

class BillingAgreementsSetBalancePrefUseCase(
    private val repository: BillingAgreementsRepository
) {
    operator fun invoke(alwaysUse: Boolean) {
        repository.setAlwaysUseBalancePreference(alwaysUse)
    }
}
