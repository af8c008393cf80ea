package vn.ixlavel.myassistant.update

/**
 * Declares no members, so implementing it requires no methods.
 */
interface AppUpdateGateway
