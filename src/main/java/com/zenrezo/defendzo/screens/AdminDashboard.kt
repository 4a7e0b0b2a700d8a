/*
 * Builds the admin home screen in Jetpack Compose. Five Firestore snapshot listeners keep counts
 * of dealers, distributors, stock, dealer-held keys and customers in Compose state. A header of
 * stat cards shows those counts above a three-column grid of menu tiles. Tapping a tile navigates
 * to its route, except the update tile, which sets a flag that shows a dialog instead. The
 * dialog's text values live in AdminDashboard and reach the form through values and change
 * callbacks, and its Publish button writes them to Firestore.
 */
package com.zenrezo.defendzo.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AddModerator
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.zenrezo.defendzo.model.AdminMenuItem
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

/**
 * Owns all of the screen's state; the child composables only read values and report edits or taps
 * through lambdas, so any listener update or keystroke recomposes from here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminDashboard(navController: NavController) {
    val db = FirebaseFirestore.getInstance()
    val auth = FirebaseAuth.getInstance()
    // The dark background is shared by the scaffold and the top bar; cardColor is passed to the
    // dialog and menu tiles, while StatCard repeats the same color literal itself.
    val darkBg = Color(0xFF0D1117)
    val cardColor = Color(0xFF161B22)

// State banaye hain Firebase counts ke liye
    var totalRetailers by remember { mutableStateOf(0) }
    var totalDistributors by remember { mutableStateOf(0) }
    // These three are held as MutableState objects rather than delegated, so both the listener
    // lambdas and the header call use .value.
    val availableKeys = remember { mutableStateOf(0L) }
    val sellKeys = remember { mutableStateOf(0L) }
    val usedKeys = remember { mutableStateOf(0L) }

// State for update dialog
    var showUpdateDialog by remember { mutableStateOf(false) }
    // Kept as raw strings so the fields can show partial or invalid input; parsing happens only
    // when Publish is pressed. They are not cleared when the dialog closes, so reopening it shows
    // the last text typed.
    var newVersionCode by remember { mutableStateOf("") }
    var apkDownloadUrl by remember { mutableStateOf("") }

// Real-time count fetch karne ka logic
    DisposableEffect(Unit) {
        // Every registration is stored here so onDispose can remove them together; a listener
        // added without being appended would keep firing after the screen leaves composition.
        val registrations = mutableListOf<ListenerRegistration>()
// Retailers count (role == "dealer")
        registrations += db.collection("users").whereEqualTo("role", "dealer")
            .addSnapshotListener { snap, _ -> totalRetailers = snap?.size() ?: 0 }

// Distributors count (role == "distributor")
        registrations += db.collection("users").whereEqualTo("role", "distributor")
            .addSnapshotListener { snap, _ -> totalDistributors = snap?.size() ?: 0 }

// Available keys (admin/inventory -> total_stock)
        registrations += db.collection("admin").document("inventory").addSnapshotListener { snapshot, _ ->
            availableKeys.value = snapshot?.getLong("total_stock") ?: 0L
        }
        // Reuses the dealer query but sums each document's available_keys field, counting a
        // missing field as 0: dealers holding 5, none and 3 give 8. In every listener a null
        // snapshot, as delivered alongside an error, sets the value to 0 rather than keeping the
        // previous figure.
        registrations += db.collection("users").whereEqualTo("role", "dealer").addSnapshotListener { snapshot, _ ->
            sellKeys.value = snapshot?.documents?.sumOf { it.getLong("available_keys") ?: 0L }
                ?: 0L
        }
        // Counts customer documents for the Used card; each listener writes only its own state, so
        // the five figures update independently and in any order.
        registrations += db.collection("customers").addSnapshotListener { snapshot, _ ->
            usedKeys.value = snapshot?.size()?.toLong() ?: 0L
        }
        // The dashboard's listeners end when it leaves, and start again when it comes back.
        onDispose { registrations.forEach { it.remove() } }
    }

    // The order of the list is the tile order. Each route goes to navController.navigate except
    // OPEN_UPDATE_DIALOG, which the click handler intercepts. Twelve entries fill exactly four
    // rows of the three-column grid.
    val options = listOf(
        AdminMenuItem(Icons.Default.PersonAdd, "Add Dealer", "add_dealer/admin"),
        AdminMenuItem(Icons.Default.Group, "Dealers", "dealer_list_view"),
        AdminMenuItem(
            Icons.Default.SystemUpdate, "Update App", "OPEN_UPDATE_DIALOG"
        ), // Special
        AdminMenuItem(Icons.Default.Hub, "Distributors", "dist_list_view"),
        AdminMenuItem(Icons.Default.GroupAdd, "Assign Dealer", "assign_dealer"),
        AdminMenuItem(Icons.Default.Map, "Pin Mapping", "pincode_mapping"),
        AdminMenuItem(
            Icons.Default.AddModerator, "Create Key", "create_keys"
        ), // Direct to Create Keys
        AdminMenuItem(Icons.Default.Send, "Transfer", "transfer_keys"),
        AdminMenuItem(
            Icons.Default.LocalOffer, "Price/Offers", "price_management"
        ),
        AdminMenuItem(Icons.Default.NotificationsActive, "Alerts", "dealer_alerts"),
        AdminMenuItem(
            Icons.Default.Campaign, "Campaign", "advertise"
        ),
        AdminMenuItem(Icons.Default.Assessment, "Reports", "reports")
    )

    // The scaffold's insets arrive as padding and are applied to the grid before its own 10dp
    // margin, so tiles stay clear of the top bar.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { AdminDashboardTopBarTitle() },
                actions = {
                    AdminDashboardTopBarActions(auth, navController)
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = darkBg)
            )
        }, containerColor = darkBg
    ) { padding ->
// Update Dialog
        if (showUpdateDialog) {
            // Rendered only while showUpdateDialog is true. Outside dismissal, Cancel and a
            // successful publish all clear the flag, but a failed publish leaves the dialog open
            // with the entered text intact.
            AlertDialog(onDismissRequest = { showUpdateDialog = false },
                title = { UpdateDialogTitle() },
                text = {
                    UpdateDialogText(
                        newVersionCode,
                        apkDownloadUrl,
                        onVersionCodeChange = { newVersionCode = it },
                        onApkDownloadUrlChange = { apkDownloadUrl = it })
                },
                confirmButton = {
                    UpdateDialogConfirmButton(
                        db,
                        newVersionCode,
                        apkDownloadUrl,
                        onDone = { showUpdateDialog = false })
                },
                dismissButton = { UpdateDialogDismissButton(onDismiss = { showUpdateDialog = false }) },
                containerColor = cardColor)
        }

        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier
                .padding(padding)
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {

            // The header spans all three columns, so it takes a full row and the menu tiles begin
            // on the next one.
            item(span = { GridItemSpan(3) }) {
                AdminDashboardHeader(
                    navController, totalRetailers, totalDistributors, availableKeys.value,
                    sellKeys.value, usedKeys.value
                )
            }
            items(options) { item ->
                AdminMenuCard(
                    item,
                    cardColor,
                    onClick = {
                        if (item.route == "OPEN_UPDATE_DIALOG") {
                            // This sentinel route never reaches the NavController; it only opens
                            // the dialog.
                            showUpdateDialog = true
                        } else {
                            navController.navigate(item.route)
                        }
                    })
            }
        }
    }
}

/**
 * Shows one metric as an icon beside a label and a value. The caller's modifier supplies the
 * weight and any click handling, so the card has no size or behavior of its own.
 */
@Composable
fun StatCard(
    label: String,
    value: String,
    icon: ImageVector,
    color: Color,
    modifier: Modifier
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF161B22))
    ) {
// Horizontal padding 8dp taaki text ko jagah mile
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                icon, contentDescription = null, tint = color, modifier = Modifier.size(20.dp)
            )
            Spacer(Modifier.width(6.dp))
            Column(
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                // The label is capped at one line, so long labels cannot push the value down
                // inside the narrow weighted cards.
                Text(
                    label, color = Color.Gray, fontSize = 9.sp, maxLines = 1
                )
                Text(
                    value,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                )
            }
        }
    }
}

@Composable
fun AdminDashboardTopBarTitle() {
    Text("Admin Panel", fontWeight = FontWeight.ExtraBold, fontSize = 20.sp, color = Color.White)
}

/**
 * Signs out of Firebase Auth before navigating, then uses popUpTo(0) to clear the existing back
 * stack so Back does not lead into the admin screens again.
 */
@Composable
fun AdminDashboardTopBarActions(auth: FirebaseAuth, navController: NavController) {
    IconButton(onClick = {
        auth.signOut()
        navController.navigate("login") { popUpTo(0) }
    }) {
        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Logout", tint = Color.White)
    }
}

@Composable
fun UpdateDialogTitle() {
    Text("Update App", color = Color.White, fontWeight = FontWeight.Bold)
}

/**
 * A stateless form in which each field shows the value it is given and forwards every edit to the
 * caller. The Number and Uri keyboard types only choose the soft keyboard and do not restrict
 * input, which is why the confirm button validates.
 */
@Composable
fun UpdateDialogText(
    newVersionCode: String,
    apkDownloadUrl: String,
    onVersionCodeChange: (String) -> Unit,
    onApkDownloadUrlChange: (String) -> Unit
) {
    Column {
        OutlinedTextField(
            value = newVersionCode,
            onValueChange = onVersionCodeChange,
            label = { Text("Version Code") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = apkDownloadUrl,
            onValueChange = onApkDownloadUrlChange,
            label = { Text("APK Download URL") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Publishes settings/app_update {version_code (Long), apk_url}, which UpdateManager compares with
 * the installed version.
 */
@Composable
fun UpdateDialogConfirmButton(
    db: FirebaseFirestore,
    newVersionCode: String,
    apkDownloadUrl: String,
    onDone: () -> Unit
) {
    // Captured during composition because the toasts are shown later from click and Firestore
    // callbacks, where LocalContext cannot be read.
    val context = LocalContext.current
    // Trims the version code and parses it as a Long: " 42 " becomes 42, while "4.2", "abc" or an
    // empty field give null and show the toast without writing. The URL is only checked for being
    // non-blank, then trimmed when stored.
    TextButton(onClick = {
        val versionCode = newVersionCode.trim().toLongOrNull()
        if (versionCode == null || apkDownloadUrl.isBlank()) {
            Toast.makeText(context, "Enter a valid version code and APK URL", Toast.LENGTH_SHORT).show()
            // Leaves only the click lambda, so the dialog stays open for the user to correct the
            // input.
            return@TextButton
        }
        db.collection("settings").document("app_update")
            .set(mapOf("version_code" to versionCode, "apk_url" to apkDownloadUrl.trim()))
            .addOnSuccessListener {
                // onDone runs only after Firestore confirms the write, so the dialog closes on
                // success alone. set without merge replaces the whole document, so any other
                // fields in it are dropped.
                Toast.makeText(context, "Update published", Toast.LENGTH_SHORT).show()
                onDone()
            }
            .addOnFailureListener { e ->
                Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
    }) {
        Text("Publish", color = Color(0xFF58A6FF), fontWeight = FontWeight.Bold)
    }
}

@Composable
fun UpdateDialogDismissButton(onDismiss: () -> Unit) {
    // Cancel only calls onDismiss; nothing is written and the typed text stays in the parent's
    // state.
    TextButton(onClick = onDismiss) {
        Text("Cancel", color = Color.Gray)
    }
}

/**
 * Two rows of stat cards share width through weight(1f): two cards on the first row and three on
 * the second, so the first-row cards are wider. Only the retailer and distributor cards are
 * clickable, and they open the same routes as the Dealers and Distributors tiles.
 */
@Composable
fun AdminDashboardHeader(
    navController: NavController,
    totalRetailers: Int,
    totalDistributors: Int,
    availableKeys: Long,
    sellKeys: Long,
    usedKeys: Long
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatCard(
                "Retailers", totalRetailers.toString(), Icons.Default.Group, Color.Cyan,
                Modifier.weight(1f).clickable { navController.navigate("dealer_list_view") }
            )
            StatCard(
                "Distributors", totalDistributors.toString(), Icons.Default.Hub, Color(0xFFFFA657),
                Modifier.weight(1f).clickable { navController.navigate("dist_list_view") }
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatCard("Available", availableKeys.toString(), Icons.Default.LocalOffer, Color.Green, Modifier.weight(1f))
            // "Sold" displays the sum of the dealers' available_keys computed by the dashboard
            // listener, not a count of sales records.
            StatCard("Sold", sellKeys.toString(), Icons.Default.Send, Color.Yellow, Modifier.weight(1f))
            StatCard("Used", usedKeys.toString(), Icons.Default.Assessment, Color.Magenta, Modifier.weight(1f))
        }
    }
}

/**
 * The whole card is the click target and calls onClick without arguments, leaving the caller to
 * choose between navigating and opening the dialog.
 */
@Composable
fun AdminMenuCard(item: AdminMenuItem, cardColor: Color, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable { onClick() },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = cardColor)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp, horizontal = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(item.icon, contentDescription = null, tint = Color(0xFF58A6FF), modifier = Modifier.size(28.dp))
            Spacer(Modifier.height(8.dp))
            // The label is limited to one centered line at 12sp, so every tile keeps the same
            // height within a grid row.
            Text(item.label, color = Color.White, fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 1)
        }
    }
}
