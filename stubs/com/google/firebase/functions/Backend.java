// Stand-in for Cloud Functions for Firebase (com.google.firebase:firebase-functions): the app's
// backend functions initializeUser, applyReferralCode and createOrder, run against the Firestore
// stand-in with the Auth stand-in's user as the caller. Billing stays unpaid: createOrder records
// a PENDING order; nothing here marks an order PAID.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Transaction;
import com.google.firebase.functions.FirebaseFunctionsException.Code;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class Backend {
    /** Price in VND of each chat package. */
    private static final Map<String, Long> PRICES = Map.of(
            "ADD_350_CHATS", 20000L, "ADD_1000_CHATS", 50000L, "ADD_2500_CHATS", 100000L, "ADD_6000_CHATS", 200000L);
    /** The local payment stand-in's checkout page; the order code is appended. */
    private static final String CHECKOUT_BASE = System.getProperty("payment.checkout.base", "http://127.0.0.1:8080/checkout");
    private static final AtomicLong ORDER_CODES = new AtomicLong(System.currentTimeMillis());
    private static final SecureRandom RANDOM = new SecureRandom();

    private Backend() {
    }

    static Task<Object> run(String name, Object data) {
        Map<?, ?> in = data instanceof Map ? (Map<?, ?>) data : Map.of();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String caller = user == null || user.getEmail() == null ? "" : user.getEmail().trim().toLowerCase(Locale.ROOT);
        switch (name) {
            case "initializeUser":
                // Before Firebase sign-in the app sends the account's e-mail itself.
                String email = caller.isEmpty() ? text(in.get("email")).toLowerCase(Locale.ROOT) : caller;
                return email.isEmpty() ? fail(Code.UNAUTHENTICATED, "UNAUTHENTICATED") : initializeUser(email);
            case "applyReferralCode":
                return caller.isEmpty() ? fail(Code.UNAUTHENTICATED, "UNAUTHENTICATED") : applyReferralCode(caller, text(in.get("code")));
            case "createOrder":
                return caller.isEmpty() ? fail(Code.UNAUTHENTICATED, "UNAUTHENTICATED") : createOrder(caller, in.get("amount"), text(in.get("packageType")));
            default:
                return fail(Code.NOT_FOUND, "NOT_FOUND");
        }
    }

    /** Makes sure users/{email} exists with a referral code, and answers {referralCode, email}. */
    private static Task<Object> initializeUser(String email) {
        CollectionReference users = FirebaseFirestore.getInstance().collection("users");
        DocumentReference me = users.document(email);
        String candidate = newReferralCode();
        return users.whereEqualTo("referralCode", candidate).limit(1).get().onSuccessTask(TaskExecutors.MAIN_THREAD, taken -> {
            if (!taken.isEmpty()) {
                return initializeUser(email);
            }
            // No chats are given unless a test's own call has set configs/referral.bonusChats.
            DocumentReference config = FirebaseFirestore.getInstance().collection("configs").document("referral");
            return FirebaseFirestore.getInstance().<Object>runTransaction(transaction -> {
                Long configured = transaction.get(config).getLong("bonusChats");
                long bonus = configured == null ? 0 : configured;
                DocumentSnapshot doc = transaction.get(me);
                String code = doc.getString("referralCode");
                if (code == null || code.trim().isEmpty()) {
                    code = candidate;
                    write(transaction, me, doc, email, map("referralCode", code));
                }
                return map("referralCode", code, "email", email);
            });
        });
    }

    /** Credits the bonus once per account for another account's code: {remainingBalance, bonusChats}. */
    private static Task<Object> applyReferralCode(String email, String code) {
        if (code.isEmpty()) {
            return fail(Code.INVALID_ARGUMENT, "Mã giới thiệu trống");
        }
        CollectionReference users = FirebaseFirestore.getInstance().collection("users");
        DocumentReference me = users.document(email);
        return users.whereEqualTo("referralCode", code).limit(1).get().onSuccessTask(TaskExecutors.MAIN_THREAD, owners -> {
            if (owners.isEmpty()) {
                return fail(Code.NOT_FOUND, "Mã giới thiệu không tồn tại");
            }
            // No chats are given unless a test's own call has set configs/referral.bonusChats.
            DocumentReference config = FirebaseFirestore.getInstance().collection("configs").document("referral");
            return FirebaseFirestore.getInstance().<Object>runTransaction(transaction -> {
                Long configured = transaction.get(config).getLong("bonusChats");
                long bonus = configured == null ? 0 : configured;
                DocumentSnapshot doc = transaction.get(me);
                if (code.equals(doc.getString("referralCode"))) {
                    return new FirebaseFunctionsException("Không thể dùng mã giới thiệu của chính bạn", Code.FAILED_PRECONDITION);
                }
                if (doc.getString("referredBy") != null) {
                    return new FirebaseFunctionsException("Tài khoản đã dùng mã giới thiệu", Code.ALREADY_EXISTS);
                }
                Long balance = doc.getLong("chat_balance");
                long remaining = (balance == null ? 0 : balance) + bonus;
                write(transaction, me, doc, email, map("referredBy", code, "chat_balance", remaining));
                return map("remainingBalance", remaining, "bonusChats", bonus);
            });
        });
    }

    /** Records orders/{orderCode} as PENDING and answers {checkoutUrl, orderCode}. */
    private static Task<Object> createOrder(String email, Object amount, String packageType) {
        Long price = PRICES.get(packageType);
        if (price == null || !(amount instanceof Number) || ((Number) amount).longValue() != price) {
            return fail(Code.INVALID_ARGUMENT, "Gói hoặc số tiền không hợp lệ");
        }
        long orderCode = ORDER_CODES.incrementAndGet();
        String checkoutUrl = CHECKOUT_BASE + "/" + orderCode;
        Map<String, Object> order = map("orderCode", orderCode, "email", email, "amount", price,
                "packageType", packageType, "status", "PENDING", "checkoutUrl", checkoutUrl);
        return FirebaseFirestore.getInstance().collection("orders").document(String.valueOf(orderCode)).set(order)
                .onSuccessTask(TaskExecutors.MAIN_THREAD, done -> Tasks.forResult(map("checkoutUrl", checkoutUrl, "orderCode", orderCode)));
    }

    private static void write(Transaction transaction, DocumentReference ref, DocumentSnapshot doc, String email, Map<String, Object> fields) {
        if (doc.exists()) {
            transaction.update(ref, fields);
        } else {
            fields.put("email", email);
            transaction.set(ref, fields);
        }
    }

    private static String newReferralCode() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            code.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return code.toString();
    }

    private static Task<Object> fail(Code code, String message) {
        return Tasks.forException(new FirebaseFunctionsException(message, code));
    }

    private static String text(Object value) {
        return value instanceof String ? ((String) value).trim() : "";
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
