// Stand-in interface of the outside sign-in session service, written from CreditsCore's callers.
namespace java FwSession

struct Session {
    1: string accountName
}

struct SessionResult {
    1: i32 resultCode,
    2: optional Session session
}

service SessionService {
    SessionResult GetSession(1: string sessionKey)
}
