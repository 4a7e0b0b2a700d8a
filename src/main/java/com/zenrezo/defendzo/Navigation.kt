package com.zenrezo.defendzo

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.google.firebase.firestore.FirebaseFirestore

import com.zenrezo.defendzo.screens.SplashScreen

@Composable
fun DefendzoAppNavigation(startDestination: String = "splash") {
    val navController = rememberNavController()

    // startDestination must match one of the routes registered below, or the host has nowhere to
    // begin.
    NavHost(navController, startDestination = startDestination, modifier = Modifier.fillMaxSize()) {

        composable("splash") {
            SplashScreen(navController)
        }

        composable("login") {
            LoginScreen(navController)
        }
        composable("signup") {
            SignupScreen(navController)
        }
        composable("forgot_password") {
            ForgotPasswordScreen(navController)
        }
        // Same SignupScreen as "signup", but with a distributor uid taken from the path; the plain
        // route passes no uid.
        composable(
            route = "signup/{distributorUid}",
            arguments = listOf(navArgument("distributorUid") { type = NavType.StringType })
        ) { backStackEntry ->
            val distributorUid = backStackEntry.arguments?.getString("distributorUid")

            SignupScreen(
                navController = navController,
                distributorUid = distributorUid
            )
        }

// -----------------------
// ROLE-BASED DASHBOARDS
// -----------------------
        composable("admin_dashboard") { AdminDashboardScreen(navController) }
        composable("dealer_list_view") { DealerListScreen(navController) }
        composable("dist_list_view") { DistributorListScreen(navController) }
        composable("assign_dealer") { AssignDistributorScreen (navController) }
        composable("pincode_mapping") { PincodeMappingScreen(navController) }
        composable("create_keys") { CreateKeysScreen(navController)}
        composable("transfer_keys") { TransferKeysScreen(navController) }
        composable("price_management") { PriceManagementScreen(navController) }
        composable("dealer_alerts") { DealerAlertsScreen(navController) }
        composable("advertise") { AdvertiseScreen(navController) }
        composable("reports") { ReportPage() }

        composable("distributor_dashboard") { DistributorDashboard(navController) }
        composable("dist_key_management") { KeyManagementScreenDist(navController) }

        composable("dealer_dashboard") { DealerDashboard(navController) }

        composable("customer_dashboard") { CustomerDashboard(navController) }
        composable("add_customer") { AddCustomerScreen(navController) }
        // "reports" is registered a second time with the same screen as in the admin block, so
        // either entry gives the same destination.
        composable("reports") { ReportPage() }
        composable("customer_list") { CustomerListPage(navController) }
        // Arguments here default to string type; a missing customerId becomes "", which
        // CustomerDetailsPage receives as is.
        composable("customer_detail/{customerId}") { backStackEntry ->
            val id = backStackEntry.arguments?.getString("customerId") ?: ""
            CustomerDetailsPage(customerId = id, onBack = { navController.popBackStack() })
        }
        composable("emi_collection") {
            // Every EMI collection opened from this route uses the fixed dealerId "123", whoever
            // the signed-in user is.
            EMICollectionScreen(navController = navController, dealerId = "123")
        }
        composable("emi_receipt/{receiptId}") { backStackEntry ->
            val receiptId = backStackEntry.arguments?.getString("receiptId") ?: ""
            EMIReceiptPreviewScreen(
                receiptId = receiptId,
                onDone = { navController.popBackStack() } // go back to previous screen
            )
        }
        // uid is passed on as nullable, unlike the routes below, which fall back to "".
        composable("add_dealer/{uid}") { backStackEntry ->
            val uid = backStackEntry.arguments?.getString("uid")
            AddDealerScreen(navController, uid)
        }

        composable("dealer_detail/{dealerUid}") { backStackEntry ->
            val dealerUid = backStackEntry.arguments?.getString("dealerUid") ?: ""
            DealerDetailScreen(navController, dealerUid)
        }

        composable("topups"){
            TopupScreen(navController)
        }
        composable("support"){
            SupportScreen(navController)
        }
        composable("calculator") { EMICalculatorScreen(navController)}
        composable("qr_generator"){ QrGeneratorScreen()}
        composable("user_profile") { UserProfileScreen(navController) }
        composable("mandate_list") { MandateListScreen(navController)}
        // null tells CreateMandateScreen to start a new mandate; mandate_detail passes a loaded
        // one instead.
        composable("create_mandate"){ CreateMandateScreen(navController, mandate = null)}
        composable("purchase_key"){ AddKeyScreen(navController)}
        composable("dealer_kyc") { KycRequestPage(navController)}
        composable("b2c_services") { B2CServicesScreen(navController)}
        composable("recharge") { RechargeScreen(navController)}
        composable("postpaid") { PostpaidScreen(navController)}
        composable("dth") { DthScreen(navController)}
        composable("electricity") { ElectricityScreen(navController)}
        composable("fastag") { FastagScreen(navController)}
        composable("gas") { GASScreen(navController)}
        composable("loan") { LoanScreen(navController)}
        composable("insurance") { InsuranceScreen(navController)}
        composable("aeps") { AEPSScreen(navController)}
        composable("change_password_screen") { ChangePasswordScreen(navController)}
        composable("wallet_history"){ WalletHistoryScreen(navController)}
        composable("recharge_history"){ RechargeHistoryScreen(navController)}
        composable("earnings_dashboard"){ EarningsDashboardScreen(navController)}
        composable("wallet_topup"){ TopUpScreen(navController)}
        // "earning_dashboard" and "earnings_dashboard" both open EarningsDashboardScreen, so
        // callers using either spelling land on the same screen.
        composable("earning_dashboard"){ EarningsDashboardScreen(navController)}
        composable("upcoming_recharge") { UpcomingRechargeScreen(navController) }
        composable("upload_documents/{imei}") { backStackEntry ->
            val imei = backStackEntry.arguments?.getString("imei") ?: ""
            UploadDocumentsScreen(navController, imei)
        }
        // ---- Device Features ----
        composable("location_history/{imei}") { backStackEntry ->
            val imei = backStackEntry.arguments?.getString("imei") ?: ""
            LocationHistoryScreen(navController, imei)
        }
        composable("sim_history/{imei}") { backStackEntry ->
            val imei = backStackEntry.arguments?.getString("imei") ?: ""
            SimHistoryScreen(navController, imei)
        }
        composable("mandate_detail/{id}") { backStackEntry ->
            val mandateId = backStackEntry.arguments?.getString("id")
            // Holds the loaded mandate across recompositions; it stays null until the Firestore
            // read succeeds, so nothing is drawn until then.
            val mandate = remember { mutableStateOf<Mandate?>(null) }

            // Keyed on mandateId, so the Firestore read runs once per id and is not repeated on
            // recomposition; a changed id starts a fresh read.
            LaunchedEffect(mandateId) {
                // The id is forced non-null here; the route pattern always fills {id}, but an
                // empty path segment would not match the route at all.
                FirebaseFirestore.getInstance()
                    .collection("mandates")
                    .document(mandateId!!)
                    .get()
                    .addOnSuccessListener { doc ->
                        mandate.value = doc.toObject(Mandate::class.java)
                    }
            }

            // Nothing renders while loading, when the read fails, or when the document is missing
            // or cannot be mapped to Mandate, because the value then stays null.
            mandate.value?.let {
                CreateMandateScreen(navController, it)
            }
        }
    }
}
