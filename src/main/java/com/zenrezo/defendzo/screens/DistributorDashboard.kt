/*
 * Renders a distributor's dashboard: a full-width row of four live counters above a three-column
 * grid of menu cards, each of which navigates by route. The main composable reads the signed-in
 * uid and opens Firestore snapshot listeners that write into remembered state, so each snapshot
 * recomposes the stat cards with new numbers. DistMenuData pairs an icon, a label and a route.
 * DistributorMenuItem turns one of these into a clickable card, and DistStatCard draws a single
 * counter. The effect's dispose block removes the listeners, which stops state writes once the
 * screen leaves composition or the uid changes.
 */
package com.zenrezo.defendzo.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.MenuOpen
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DistributorDashboard(navController: NavController) {
    val db = FirebaseFirestore.getInstance()
    val auth = FirebaseAuth.getInstance()
    // With no signed-in user the uid is the empty string. The effect then registers nothing, every
    // counter stays 0, and the add-dealer route becomes "add_dealer/" with an empty last segment.
    val uid = auth.currentUser?.uid ?: ""

    val darkBg = Color(0xFF0D1117)
    val cardColor = Color(0xFF161B22)

    // Each counter starts at 0 and is overwritten on every snapshot of its listener. remember
    // keeps the values across recompositions, but they reset to 0 if the dashboard leaves
    // composition and returns.
    var totalRetailers by remember { mutableStateOf(0) }
    // The key counters are Long because they come from Firestore getLong. totalRetailers is Int
    // because it comes from the snapshot size().
    var availableKeys by remember { mutableStateOf(0L) }
    var sellKeys by remember { mutableStateOf(0L) }
    var usedKeys by remember { mutableStateOf(0L) }

    // Keyed on uid, so the listeners are set up again only when the signed-in user changes.
    // Registrations are removed when the uid changes or the dashboard leaves.
    DisposableEffect(uid) {
        val registrations = mutableListOf<ListenerRegistration>()
        if (uid.isNotEmpty()) {
            // Counts dealer documents linked to this distributor, and only documents matching both
            // equality filters are included. A null snapshot, as on a listener error, resets the
            // count to 0 instead of keeping the last value.
            registrations += db.collection("users").whereEqualTo("role", "dealer").whereEqualTo("distributorId", uid)
                .addSnapshotListener { snapshot, _ ->
                    totalRetailers = snapshot?.size() ?: 0
                }

            // Reads the distributor's own "keys" field into the "Available" counter. A missing
            // document or missing field shows 0.
            registrations += db.collection("users").document(uid)
                .addSnapshotListener { snapshot, _ ->
                    availableKeys = snapshot?.getLong("keys") ?: 0L
                }

            // Same query as the dealer-count listener; the sum of each dealer's "available_keys" field is
            // shown as "Sold". A dealer without the field counts as 0, and a null snapshot, as on
            // a listener error, sets the total to 0.
            registrations += db.collection("users").whereEqualTo("role", "dealer").whereEqualTo("distributorId", uid)
                .addSnapshotListener { snapshot, _ ->
                    sellKeys = snapshot?.documents?.sumOf { it.getLong("available_keys") ?: 0L } ?: 0L
                }

            // Counts customer documents carrying this distributorId and shows the count as "Used".
            // For example, 12 matching customers give usedKeys = 12.
            registrations += db.collection("customers").whereEqualTo("distributorId", uid)
                .addSnapshotListener { snapshot, _ ->
                    usedKeys = snapshot?.size()?.toLong() ?: 0L
                }
        }
        // Removing every registration here stops listener callbacks from writing into this
        // dashboard's state after disposal. Without it, the queries would keep listening to
        // Firestore after the screen is gone.
        onDispose { registrations.forEach { it.remove() } }
    }

    // The list is rebuilt on every recomposition, and its order is the grid order, filled three
    // per row. The nine items give three full rows. Only the first route embeds the uid.
    val menuItems = listOf(
        DistMenuData(Icons.Default.PersonAdd, "Add Dealer", "add_dealer/$uid"),
        DistMenuData(Icons.Default.Group, "Dealer List", "dealer_list_view"),
        DistMenuData(Icons.Default.Send, "Key Transfer", "dist_key_management"),
        DistMenuData(Icons.Default.LocalOffer, "Price/Offers", "price_management"),
        DistMenuData(Icons.Default.NotificationsActive, "Alerts", "dealer_alerts"),
        DistMenuData(Icons.Default.Campaign, "Advertise", "advertise"),
        DistMenuData(Icons.Default.Assessment, "Reports", "reports"),
        DistMenuData(Icons.Default.SupportAgent, "Support", "support"),
        DistMenuData(Icons.Default.Person, "Profile", "user_profile")
    )

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Distributor Panel", fontWeight = FontWeight.ExtraBold, fontSize = 20.sp, color = Color.White) },
                actions = {
                    if (auth.currentUser != null) {
                        // currentUser is read again at click time, so the route carries the uid of
                        // whoever is signed in at that moment.
                        IconButton(onClick = {
                            navController.navigate("distributor_table_module/${auth.currentUser?.uid}") {
                                // inclusive = true also removes the dashboard's own back-stack
                                // entry. Pressing back from the table module therefore does not
                                // return here.
                                popUpTo("distributor_dashboard") { inclusive = true }
                            }
                        }) { Icon(Icons.Default.MenuOpen, contentDescription = "Menu") }
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = darkBg)
            )
        },
        containerColor = darkBg
    ) { padding ->
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.padding(padding).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A span of 3 equals the fixed column count, so the stat row takes a whole grid line
            // above the menu cards.
            item(span = { GridItemSpan(3) }) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Giving each of the four cards weight(1f) splits the row width evenly after
                    // the 8dp gaps. The weight is passed in as a modifier because weight is only
                    // available inside the Row's scope.
                    DistStatCard("Dealers", totalRetailers.toString(), Icons.Default.Group, Color.Cyan, Modifier.weight(1f))
                    DistStatCard("Available", availableKeys.toString(), Icons.Default.LocalOffer, Color.Green, Modifier.weight(1f))
                    DistStatCard("Sold", sellKeys.toString(), Icons.Default.Send, Color.Yellow, Modifier.weight(1f))
                    DistStatCard("Used", usedKeys.toString(), Icons.Default.Assessment, Color.Magenta, Modifier.weight(1f))
                }
            }
            // Each index maps to one menu card. The grid places these cards after the stat row,
            // three per line.
            items(menuItems.size) { menuIndex ->
                DistributorMenuItem(menu = menuItems[menuIndex], navController = navController, cardColor = cardColor)
            }
        }
    }
}

/**
 * Draws one counter as an icon beside a small label stacked over its value. The caller supplies
 * the sizing modifier. The card's background and border colors are fixed here and are not taken
 * from the dashboard's cardColor.
 */
@Composable
fun DistStatCard(label: String, value: String, icon: ImageVector, color: Color, modifier: Modifier) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF161B22)),
        border = BorderStroke(0.5.dp, Color(0xFF30363D))
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null contentDescription leaves the icon out of accessibility announcements, and
            // the text label beside it names the counter.
            Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(8.dp))
            Column {
                Text(label, color = Color.Gray, fontSize = 9.sp)
                Text(value, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * The route is passed unchanged to navigate, so it must match a destination registered in the
 * navigation graph. Otherwise navigation throws when the card is tapped.
 */
data class DistMenuData(val icon: ImageVector, val label: String, val route: String)

/**
 * Tapping a card navigates without popUpTo, so the dashboard stays on the back stack beneath the
 * chosen screen.
 */
@Composable
fun DistributorMenuItem(menu: DistMenuData, navController: NavController, cardColor: Color) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable { navController.navigate(menu.route) },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = cardColor),
        border = BorderStroke(0.5.dp, Color(0xFF30363D))
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp, horizontal = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(menu.icon, contentDescription = null, tint = Color(0xFF58A6FF), modifier = Modifier.size(28.dp))
            Spacer(Modifier.height(8.dp))
            // maxLines = 1 keeps each label to a single line, and longer labels are cut off rather
            // than wrapped.
            Text(menu.label, color = Color.White, fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 1)
        }
    }
}
