/*
 * Builds the app's single Compose navigation graph, mapping every route string to a screen
 * composable. All screens but two share one NavController, so they can move between routes
 * themselves. The graph starts at "splash" unless the caller names another start route. Routes
 * with a path placeholder read it from the back stack entry, and most turn a missing value into an
 * empty string. The mandate routes reuse one screen: "create_mandate" passes no mandate, while
 * "mandate_detail" first loads one from Firestore and passes that.
 */
package com.zenrezo.defendzo

import android.widget.Toast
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

import com.zenrezo.defendzo.recharge.AepsScreen
import com.zenrezo.defendzo.recharge.DthScreen
import com.zenrezo.defendzo.recharge.EarningDashboardScreen
import com.zenrezo.defendzo.recharge.ElectricityScreen
import com.zenrezo.defendzo.recharge.FastagScreen
import com.zenrezo.defendzo.recharge.GasCylinderScreen
import com.zenrezo.defendzo.recharge.InsuranceScreen
import com.zenrezo.defendzo.recharge.LoanRepaymentScreen
import com.zenrezo.defendzo.recharge.PostpaidScreen
import com.zenrezo.defendzo.recharge.RechargeHistoryScreen
import com.zenrezo.defendzo.recharge.RechargeScreen
import com.zenrezo.defendzo.recharge.UpcomingRechargeScreen
import com.zenrezo.defendzo.recharge.WalletHistoryScreen
import com.zenrezo.defendzo.recharge.WalletTopupScreen
import com.zenrezo.defendzo.screens.AddCustomerScreen
import com.zenrezo.defendzo.screens.AddDealerScreen
import com.zenrezo.defendzo.screens.AdminDashboard
import com.zenrezo.defendzo.screens.AdminKeyManagementScreen
import com.zenrezo.defendzo.screens.AdvertiseScreen
import com.zenrezo.defendzo.screens.AssignDealerScreen
import com.zenrezo.defendzo.screens.B2CServicesScreen
import com.zenrezo.defendzo.screens.CalculatorScreen
import com.zenrezo.defendzo.screens.ChangePasswordScreen
import com.zenrezo.defendzo.screens.CreateKeysScreen
import com.zenrezo.defendzo.screens.CreateMandateScreen
import com.zenrezo.defendzo.screens.CustomerDashboard
import com.zenrezo.defendzo.screens.CustomerDetailScreen
import com.zenrezo.defendzo.screens.CustomerListScreen
import com.zenrezo.defendzo.screens.DealerAlertScreen
import com.zenrezo.defendzo.screens.DealerDetailScreen
import com.zenrezo.defendzo.screens.DealerListScreen
import com.zenrezo.defendzo.screens.DealerReportsScreen
import com.zenrezo.defendzo.screens.DistributorDashboard
import com.zenrezo.defendzo.screens.DistributorKeyManagementScreen
import com.zenrezo.defendzo.screens.DistributorListScreen
import com.zenrezo.defendzo.screens.EMICollectionScreen
import com.zenrezo.defendzo.screens.EMIPaymentReceiptScreen
import com.zenrezo.defendzo.screens.ForgotPasswordScreen
import com.zenrezo.defendzo.screens.KycRequestPage
import com.zenrezo.defendzo.screens.LocationHistoryScreen
import com.zenrezo.defendzo.screens.LoginScreen
import com.zenrezo.defendzo.screens.MandateModel
import com.zenrezo.defendzo.screens.MandateScreen
import com.zenrezo.defendzo.screens.PincodeMappingScreen
import com.zenrezo.defendzo.screens.PriceManagementScreen
import com.zenrezo.defendzo.screens.PurchaseKeyScreen
import com.zenrezo.defendzo.screens.QRCodeScreen
import com.zenrezo.defendzo.screens.SignupScreen
import com.zenrezo.defendzo.screens.SimHistoryScreen
import com.zenrezo.defendzo.screens.SplashScreen
import com.zenrezo.defendzo.screens.SupportScreen
import com.zenrezo.defendzo.screens.TopupsScreen
import com.zenrezo.defendzo.screens.UploadDocumentsScreen
import com.zenrezo.defendzo.screens.UserProfileScreen

/**
 * Sets up the navigation host, with every route declared inline in the builder block.
 */
@Composable
fun DefendzoAppNavigation(startDestination: String = "splash") {
    // The controller is remembered, so it survives recomposition, and the same instance goes to
    // every screen that takes one.
    val navController = rememberNavController()

    // startDestination must equal one of the route strings registered below, or the host has no
    // route to show first.
    NavHost(navController, startDestination = startDestination, modifier = Modifier.fillMaxSize()) {

        // First route by default; SplashScreen gets the controller so it can move on by itself.
        composable("splash") {
            SplashScreen(navController)
        }

        // Entry routes for signing in, signing up and password recovery.
        composable("login") {
            LoginScreen(navController)
        }
        composable("signup") {
            SignupScreen(navController)
        }
        composable("forgot_password") {
            ForgotPasswordScreen(navController)
        }
        // A second signup route that carries a distributor uid in the path; navigating to
        // "signup/abc" gives distributorUid "abc", while plain "signup" above calls SignupScreen
        // without it.
        composable(
            route = "signup/{distributorUid}",
            arguments = listOf(navArgument("distributorUid") { type = NavType.StringType })
        ) { backStackEntry ->
            val distributorUid = backStackEntry.arguments?.getString("distributorUid")

            // The uid is passed on as a nullable String, unchanged.
            SignupScreen(
                navController = navController,
                distributorUid = distributorUid
            )
        }

// -----------------------
// ROLE-BASED DASHBOARDS
// -----------------------
        composable("admin_dashboard") { AdminDashboard(navController) }
        // Admin-side routes follow; each screen gets the shared controller so it can navigate.
        composable("dealer_list_view") { DealerListScreen(navController) }
        composable("dist_list_view") { DistributorListScreen(navController) }
        composable("assign_dealer") { AssignDealerScreen (navController) }
        composable("pincode_mapping") { PincodeMappingScreen(navController) }
        composable("create_keys") { CreateKeysScreen(navController)}
        composable("transfer_keys") { AdminKeyManagementScreen(navController) }
        composable("price_management") { PriceManagementScreen(navController) }
        composable("dealer_alerts") { DealerAlertScreen(navController) }
        composable("advertise") { AdvertiseScreen(navController) }
        // DealerReportsScreen takes no controller, so it cannot navigate by itself.
        composable("reports") { DealerReportsScreen() }

        // Distributor-side routes.
        composable("distributor_dashboard") { DistributorDashboard(navController) }
        composable("dist_key_management") { DistributorKeyManagementScreen(navController) }

        // DealerDashboard has no import, so it comes from this same package.
        composable("dealer_dashboard") { DealerDashboard(navController) }

        // Customer and dealer work routes.
        composable("customer_dashboard") { CustomerDashboard(navController) }
        composable("add_customer") { AddCustomerScreen(navController) }
        composable("reports") { DealerReportsScreen() }
        composable("customer_list") { CustomerListScreen(navController) }
        // Arguments here default to string type; a missing customerId becomes "", which
        // CustomerDetailScreen receives as is.
        composable("customer_detail/{customerId}") { backStackEntry ->
            val id = backStackEntry.arguments?.getString("customerId") ?: ""
            // The id is the raw path segment; "customer_detail/42" gives "42".
            CustomerDetailScreen(navController, id)
        }
        // EMI collection and its receipt route.
        composable("emi_collection") {
            EMICollectionScreen(navController)
        }
        composable("emi_receipt/{receiptId}") { backStackEntry ->
            val receiptId = backStackEntry.arguments?.getString("receiptId") ?: ""
            // As with customers, a missing receiptId arrives as "".
            EMIPaymentReceiptScreen(navController, receiptId)
        }
        // Without a uid the screen gets "admin", as in AddDealerDestination.
        composable("add_dealer/{uid}") { backStackEntry ->
            val uid = backStackEntry.arguments?.getString("uid")
            AddDealerScreen(navController, uid ?: "admin")
        }

        // dealerUid falls back to "" the same way as customerId.
        composable("dealer_detail/{dealerUid}") { backStackEntry ->
            val dealerUid = backStackEntry.arguments?.getString("dealerUid") ?: ""
            DealerDetailScreen(navController, dealerUid)
        }

        // General utility routes.
        composable("topups"){
            TopupsScreen(navController)
        }
        composable("support"){
            SupportScreen(navController)
        }
        composable("calculator") { CalculatorScreen(navController)}
        // QRCodeScreen takes no controller.
        composable("qr_generator"){ QRCodeScreen()}
        composable("user_profile") { UserProfileScreen(navController) }
        composable("mandate_list") { MandateScreen(navController)}
        // mandate = null opens the mandate screen with nothing loaded; mandate_detail below reuses
        // it with a loaded MandateModel.
        composable("create_mandate"){ CreateMandateScreen(navController, mandate = null)}
        composable("purchase_key"){ PurchaseKeyScreen(navController)}
        composable("dealer_kyc") { KycRequestPage(navController)}
        // Entry point for the consumer service routes that follow.
        composable("b2c_services") { B2CServicesScreen(navController)}
        // Bill, recharge and payment service routes, each with the shared controller.
        composable("recharge") { RechargeScreen(navController)}
        composable("postpaid") { PostpaidScreen(navController)}
        composable("dth") { DthScreen(navController)}
        composable("electricity") { ElectricityScreen(navController)}
        composable("fastag") { FastagScreen(navController)}
        composable("gas") { GasCylinderScreen(navController)}
        composable("loan") { LoanRepaymentScreen(navController)}
        composable("insurance") { InsuranceScreen(navController)}
        composable("aeps") { AepsScreen(navController)}
        composable("change_password_screen") { ChangePasswordScreen(navController)}
        // Wallet and recharge history and earnings routes.
        composable("wallet_history"){ WalletHistoryScreen(navController)}
        composable("recharge_history"){ RechargeHistoryScreen(navController)}
        composable("earnings_dashboard"){ EarningDashboardScreen(navController)}
        composable("wallet_topup"){ WalletTopupScreen(navController)}
        // "earning_dashboard" and "earnings_dashboard" both open EarningDashboardScreen, so
        // callers using either spelling land on the same screen.
        composable("earning_dashboard"){ EarningDashboardScreen(navController)}
        // Each device route takes an IMEI from the path, so "upload_documents/123" passes "123";
        // if it is missing, "" is passed.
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
        // Same IMEI handling again, for SIM history.
        composable("sim_history/{imei}") { backStackEntry ->
            val imei = backStackEntry.arguments?.getString("imei") ?: ""
            SimHistoryScreen(navController, imei)
        }
        // Loads a mandate by id, then shows it in the same screen used to create one.
        composable("mandate_detail/{id}") { backStackEntry ->
            val mandateId = backStackEntry.arguments?.getString("id")
            // remember keeps the loaded mandate across recompositions of this entry; it starts as
            // null.
            val mandate = remember { mutableStateOf<MandateModel?>(null) }

            // Keyed on mandateId, so the load runs once per id. The effect only registers the
            // listeners; the result arrives later in a callback, and writing mandate.value there
            // triggers recomposition.
            LaunchedEffect(mandateId) {
                // Reads one document from the "mandates" collection; the success listener maps it
                // to MandateModel, and the failure listener shows the error message in a short
                // Toast using the controller's context.
                FirebaseFirestore.getInstance()
                    .collection("mandates")
                    .document(mandateId!!)
                    .get()
                    .addOnSuccessListener { doc ->
                        mandate.value = doc.toObject(MandateModel::class.java)
                    }
                    .addOnFailureListener { e ->
                        Toast.makeText(navController.context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
            }

            // Nothing renders while loading, when the read fails, or when the document is missing
            // or cannot be mapped to MandateModel, because the value then stays null.
            mandate.value?.let {
                // Runs only once the mapped mandate is non-null, passing it as the mandate to
                // show.
                CreateMandateScreen(navController, it)
            }
        }
    }
}
