/*
 * Builds a dealer's home screen as a two-column Compose grid holding a header with logout and an
 * admin alert, a stats card, an optional promo banner, nine navigation cards and a footer.
 * DealerDashboard owns the name and key counts, which two Firestore snapshot listeners tied to the
 * signed-in user fill, and passes them to DashboardStats as plain values. The header and the
 * banner each read their own Firestore document. A date string in SharedPreferences limits the
 * offers dialog to once a day, and each listener is added in a DisposableEffect and removed in its
 * onDispose.
 */
package com.zenrezo.defendzo

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reads auth.currentUser on every recomposition; when no one is signed in, no listeners are
 * attached and the stats keep their defaults of "User", 0 and 0.
 */
@Composable
fun DealerDashboard(navController: NavController) {
    val context = LocalContext.current // Required to access SharedPreferences
    val auth = FirebaseAuth.getInstance()
    val db = FirebaseFirestore.getInstance()
    val currentUser = auth.currentUser

    // These states are written from the Firestore callbacks below, and each write recomposes the
    // stats card.
    var userName by remember { mutableStateOf("User") }
    var availableKeys by remember { mutableStateOf(0L) }
    var usedKeys by remember { mutableStateOf(0L) }

    // State to control the Pop-up visibility
    var showOfferPopup by remember { mutableStateOf(false) }

    // Offer data list
    val offers = listOf(
        OfferItem("1", "200", "0", "200", Color(0xFFF1C40F).copy(alpha = 0.15f)),
        OfferItem("3", "600", "1", "150", Color(0xFF3498DB).copy(alpha = 0.15f)),
        OfferItem("10", "2000", "6", "125", Color(0xFF2ECC71).copy(alpha = 0.15f)),
        OfferItem("25", "5000", "25", "100", Color(0xFF3498DB).copy(alpha = 0.15f)),
        OfferItem("50", "10000", "60", "91", Color(0xFF9B59B6).copy(alpha = 0.15f))
    )

    // --- POP-UP LOGIC: Once per day ---
    LaunchedEffect(Unit) {
        // A missing key returns the default, which never equals a formatted date, so a first
        // launch always shows the popup; later launches compare dd-MM-yyyy strings in the device's
        // local date.
        val prefs = context.getSharedPreferences("offers_prefs", Context.MODE_PRIVATE)
        val lastDate = prefs.getString("last_offer_date", "")
        val today = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())

        // The date is stored as soon as the popup is shown, not when it is dismissed, so leaving
        // the screen without pressing OK still uses up today's showing.
        if (lastDate != today) {
            showOfferPopup = true
            prefs.edit().putString("last_offer_date", today).apply()
        }
    }

    // Keyed on the user object, so signing in as someone else tears down the old listeners and
    // attaches new ones for the new uid.
    DisposableEffect(currentUser) {
        // Both listeners are removed when the user changes or the dashboard leaves.
        val registrations = mutableListOf<ListenerRegistration>()
        currentUser?.let { user ->
            registrations += db.collection("users").document(user.uid)
                .addSnapshotListener { snapshot, _ ->
                    if (snapshot?.exists() == true) {
                        // Only an existing document updates state; a missing name falls back to
                        // "User" and a missing count to 0, while a failed snapshot arrives as null
                        // and leaves the previous values.
                        userName = snapshot.getString("name") ?: "User"
                        availableKeys = snapshot.getLong("available_keys") ?: 0L
                    }
                }

            // Used keys come from no field: they are the number of customer documents whose
            // dealer_Id equals this uid, so each customer counts as one key, and a null snapshot
            // resets the count to 0.
            registrations += db.collection("customers")
                .whereEqualTo("dealer_Id", user.uid)
                .addSnapshotListener { snapshot, _ ->
                    usedKeys = snapshot?.size()?.toLong() ?: 0L
                }
        }
        onDispose { registrations.forEach { it.remove() } }
    }

    // Derived on every recomposition rather than stored; for example, 40 available keys plus 10
    // customers gives a total of 50.
    val totalKeys = availableKeys + usedKeys

    // Routes must match destinations in the navigation graph, since navigate() rejects a route it
    // cannot find.
    val menuItems = listOf(
        Triple("🔢", "Calculator", "calculator"),
        Triple("📝", "Add Customer", "add_customer"),
        Triple("🖼️", "QR Generator", "qr_generator"),
        Triple("📂", "Customer List", "customer_list"),
        Triple("💰", "Topups", "topups"),
        Triple("⚙️", "Update Profile", "user_profile"),
        Triple("🔑", "Purchase Key", "purchase_key"),
        Triple("📊", "Reports", "reports"),
        Triple("📞", "Support", "support")
    )

    // Full-width sections use GridItemSpan(2), while menu cards keep the default span of one, so
    // the nine cards fill four full rows and leave the last card alone on the left.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize().background(Color(0xFFF5F7FA)),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item(span = { GridItemSpan(2) }) {
            DashboardHeader(auth = auth, navController = navController)
        }

        item(span = { GridItemSpan(2) }) {
            DashboardStats(
                userName = userName,
                totalKeys = totalKeys,
                availableKeys = availableKeys,
                usedKeys = usedKeys
            )
        }

        // --- MAIN PAGE OFFER TAG ---
        item(span = { GridItemSpan(2) }) {
            OfferBanner()
        }

        items(menuItems.size) { index ->
            OfferMenuItem(item = menuItems[index], navController = navController)
        }

        item(span = { GridItemSpan(2) }) {
            DashboardFooter()
        }
    }

    // --- THE POP-UP (DIALOG) ---
    if (showOfferPopup) {
        // Drawn over the grid only while showOfferPopup is true; both OK and a tap outside just
        // clear the flag and leave the stored date alone.
        AlertDialog(
            onDismissRequest = { showOfferPopup = false },
            confirmButton = {
                Button(
                    onClick = { showOfferPopup = false },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1976D2))
                ) {
                    Text(
                        text = "OK",
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )
                }
            },
            title = {
                Text("🔥 SPECIAL OFFERS", fontWeight = FontWeight.Bold)
            },
            text = {
                Column(modifier = Modifier.fillMaxWidth().shadow(2.dp)) {
                    // Table Header
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.Yellow)
                            .padding(6.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly
                    ) {
                        // These weights must match the DataCell weights in every row (1, 1.2, 1
                        // and 1.4) so that each header sits over its column.
                        HeaderCell("QTY", 1f)
                        HeaderCell("PRICE", 1.2f)
                        HeaderCell("FREE", 1f)
                        HeaderCell("KEY PRICE", 1.4f)
                    }

                    // Dynamic Table Rows
                    offers.forEach { offer ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(offer.color)
                                .padding(vertical = 8.dp),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            DataCell(offer.qty, 1f)
                            DataCell("₹${offer.price}", 1.2f)
                            DataCell(offer.free, 1f, fontWeight = FontWeight.Bold)
                            // Prices are fixed strings and are not computed: each key price is
                            // price divided by qty plus free, rounded, for example 2000 / (10 + 6)
                            // = 125 and 10000 / (50 + 60) ≈ 91, so changing one value in a row
                            // means updating the others together.
                            DataCell("₹${offer.landing}", 1.4f, color = Color(0xFFD32F2F), fontWeight = FontWeight.Bold)
                        }
                        Divider(
                            thickness = 0.5.dp,
                            color = Color.LightGray.copy(alpha = 0.5f)
                        )
                    }
                }
            },
            shape = RoundedCornerShape(20.dp),
            containerColor = Color.White
        )
    }
}

// ─── Data Helper ─────────────────────────────────────────────────────────────
data class OfferItem(
    val qty: String,
    val price: String,
    val free: String,
    val landing: String,
    val color: Color
)

// ─── Sub Components ──────────────────────────────────────────────────────────

@Composable
fun StatItem(label: String, value: String) {
    /**
     * Shows the value above the label in white for the blue stats card; callers pass numbers
     * already turned into strings.
     */
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = value, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(text = label, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
    }
}

@Composable
fun OptionCard(emoji: String, label: String, onClick: () -> Unit) {
    // aspectRatio(1f) makes each card a square as wide as its grid cell, and the whole card is the
    // tap target for onClick.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .shadow(elevation = 6.dp, shape = RoundedCornerShape(16.dp))
            .clickable { onClick() },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF1976D2))
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(text = emoji, fontSize = 42.sp)
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = label,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Declared on RowScope so that Modifier.weight is available; cells share the row width in
 * proportion to their weights, so QTY gets 1 of the total 4.6.
 */
@Composable
fun RowScope.HeaderCell(text: String, weight: Float) {
    Text(
        text,
        modifier = Modifier.weight(weight),
        fontSize = 10.sp,
        fontWeight = FontWeight.Black,
        color = Color.Black,
        textAlign = TextAlign.Center
    )
}

/**
 * Same layout as HeaderCell but in larger type, with colour and weight overridable so the free-key
 * and key-price columns can stand out.
 */
@Composable
fun RowScope.DataCell(
    text: String,
    weight: Float,
    color: Color = Color.Black,
    fontWeight: FontWeight = FontWeight.Normal
) {
    Text(
        text,
        modifier = Modifier.weight(weight),
        fontSize = 13.sp,
        color = color,
        fontWeight = fontWeight,
        textAlign = TextAlign.Center
    )
}

@Composable
fun DashboardHeader(auth: FirebaseAuth, navController: NavController) {
    // The alert starts empty and inactive, so no banner appears until the first snapshot arrives.
    var alertMessage by remember { mutableStateOf("") }
    var alertActive by remember { mutableStateOf(false) }

    // Live view of the alert the admin writes on DealerAlertScreen; it is shown while "active" is true.
    DisposableEffect(Unit) {
        val registration = FirebaseFirestore.getInstance().collection("settings").document("dealer_alert")
            .addSnapshotListener { snapshot, _ ->
                alertMessage = snapshot?.getString("message") ?: ""
                // A failed read gives a null snapshot, which clears the message and hides the
                // banner.
                alertActive = snapshot?.getBoolean("active") ?: false
            }
        onDispose { registration.remove() }
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                // Greets by the account email, not by the Firestore name shown in the stats card.
                Text("Hello, ${auth.currentUser?.email ?: "Dealer"}", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("Dealer Dashboard", color = Color.Gray, fontSize = 13.sp)
            }
            // popUpTo(0) pops the whole back stack before opening login, so Back cannot return to
            // the dashboard after signing out.
            TextButton(onClick = {
                auth.signOut()
                navController.navigate("login") { popUpTo(0) }
            }) {
                Text("Logout", color = Color(0xFFD32F2F), fontWeight = FontWeight.Bold)
            }
        }
        // Both conditions are needed: an active flag with a blank message shows nothing.
        if (alertActive && alertMessage.isNotBlank()) {
            Spacer(modifier = Modifier.height(8.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE))
            ) {
                Text("📢 $alertMessage", modifier = Modifier.padding(12.dp), color = Color(0xFFB71C1C))
            }
        }
    }
}

/**
 * Stateless: it only renders the counts it is given, and the listeners that produce them live in
 * DealerDashboard.
 */
@Composable
fun DashboardStats(userName: String, totalKeys: Long, availableKeys: Long, usedKeys: Long) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF1976D2))
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(text = userName, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                StatItem("Total Keys", totalKeys.toString())
                StatItem("Available", availableKeys.toString())
                StatItem("Used", usedKeys.toString())
            }
        }
    }
}

/**
 * Unlike the header alert, this is a single read made when the banner enters composition, so later
 * edits to the document appear only when the banner is composed again.
 */
@Composable
fun OfferBanner() {
    val context = LocalContext.current
    var text by remember { mutableStateOf("") }
    var link by remember { mutableStateOf("") }

    // settings/ads is the banner AdvertiseScreen writes: "text" is shown, "link" opens on tap.
    LaunchedEffect(Unit) {
        // Only a successful read updates state; on failure the text stays blank and the banner is
        // not drawn.
        FirebaseFirestore.getInstance().collection("settings").document("ads").get()
            .addOnSuccessListener { doc ->
                text = doc.getString("text") ?: ""
                link = doc.getString("link") ?: ""
            }
    }

    if (text.isNotBlank()) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = link.isNotBlank()) {
                    // Tapping is enabled only for a non-blank link, which is parsed as-is and
                    // handed to the system with ACTION_VIEW for whatever app can open it.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                },
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3E0))
        ) {
            Text(
                text = "🏷️ $text",
                modifier = Modifier.padding(16.dp),
                color = Color(0xFFE65100),
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
fun OfferMenuItem(item: Triple<String, String, String>, navController: NavController) {
    // Unpacks the Triple by position: first is the emoji, second the label and third the route to
    // navigate to.
    OptionCard(emoji = item.first, label = item.second, onClick = { navController.navigate(item.third) })
}

@Composable
fun DashboardFooter() {
    // Static text that spans both columns as the last item of the grid.
    Text(
        text = "Defendzo • Secure EMI Protection",
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        color = Color.Gray,
        fontSize = 12.sp,
        textAlign = TextAlign.Center
    )
}
