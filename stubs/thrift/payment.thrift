// Stand-in interface of the outside payment backend, written from the front end's callers.
// One service holds what the gateway, token, balance, latest-transaction and app services answer.
namespace java vng.zingme.payment.thrift

struct T_AppInfo {
    1: string appID,
    2: string appName,
    3: string appURL,
    4: string iconPath,
    5: string key1
}

struct T_Transaction {
    1: string userName,
    2: string refID,
    3: string itemIDs,
    4: string itemNames,
    5: string itemQuantities,
    6: string itemPrices,
    7: double amount,
    8: i32 txTime
}

struct T_Response {
    1: i32 code,
    2: optional string refNo
}

struct T_Token {
    1: string pToken,
    2: i64 expireTime
}

struct T_AccResponse {
    1: i32 code,
    2: double currentBalance
}

service PaymentBackendService {
    T_Response bill(1: string appID, 2: string data, 3: T_Token token, 4: string clientIP),
    void warmupCache(1: i32 userID),
    T_Token getToken(1: i32 userID),
    T_AccResponse getBalance(1: i32 userID),
    i32 getTransactionStatus(1: i32 userID, 2: i64 refNo),
    T_AppInfo getAppInfo(1: string appID),
    bool removeIdFromWhitelist(1: string appID, 2: i32 id)
}
