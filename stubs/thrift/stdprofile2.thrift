// Stand-in interface of the outside profile read service: every method STDProfile2Handler overrides.
include "zcommon.thrift"

namespace java com.vng.zing.stdprofile2.thrift

struct TValueResult {
    1: i32 error
}

struct TMapDataResult {
    1: i32 error
}

struct TMapErrorResult {
    1: i32 error
}

struct TMapNameDataResult {
    1: i32 error
}

struct TMapNameIDResult {
    1: i32 error
}

struct TUIDResult {
    1: i32 error,
    2: optional i32 uid
}

service StdProfile2Service_Rd {
    TValueResult get(1: zcommon.OpHandle oh, 2: i32 id) throws (1: zcommon.ZException ex),
    i32 exist(1: zcommon.OpHandle oh, 2: i32 id) throws (1: zcommon.ZException ex),
    TMapDataResult multiGet(1: zcommon.OpHandle oh, 2: list<i32> ids) throws (1: zcommon.ZException ex),
    TMapErrorResult multiExist(1: zcommon.OpHandle oh, 2: list<i32> ids) throws (1: zcommon.ZException ex),
    TValueResult getFrom(1: zcommon.OpHandle oh, 2: i32 id, 3: string key) throws (1: zcommon.ZException ex),
    TMapDataResult multiGetFrom(1: zcommon.OpHandle oh, 2: list<i32> ids, 3: string key) throws (1: zcommon.ZException ex),
    TUIDResult getUID(1: zcommon.OpHandle oh, 2: string name) throws (1: zcommon.ZException ex),
    TMapNameIDResult multiGetUID(1: zcommon.OpHandle oh, 2: list<string> names) throws (1: zcommon.ZException ex),
    TValueResult getByName(1: zcommon.OpHandle oh, 2: string name) throws (1: zcommon.ZException ex),
    TMapNameDataResult multiGetByName(1: zcommon.OpHandle oh, 2: list<string> names) throws (1: zcommon.ZException ex),
    TValueResult getNameAvatar(1: zcommon.OpHandle oh, 2: i32 id) throws (1: zcommon.ZException ex),
    TMapDataResult multiGetNameAvatar(1: zcommon.OpHandle oh, 2: list<i32> ids) throws (1: zcommon.ZException ex),
    void ping(),
    string getIfSig(),
    zcommon.TAppInfo getAppInfo(),
    zcommon.TServiceState getServiceState(),
    TValueResult getCertNameAvatar(1: zcommon.OpHandle oh, 2: i32 id) throws (1: zcommon.ZException ex),
    TMapDataResult multiGetCertNameAvatar(1: zcommon.OpHandle oh, 2: list<i32> ids) throws (1: zcommon.ZException ex)
}
