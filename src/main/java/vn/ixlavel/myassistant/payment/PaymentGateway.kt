package vn.ixlavel.myassistant.payment

/** The payment provider held by PaymentManager; PayOSPaymentManager is the one in use. */
interface PaymentGateway
