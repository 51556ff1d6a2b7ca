// Stand-in interface of the outside common service types, written from STDProfile2Handler.
namespace java com.vng.zing.zcommon.thrift

struct OpHandle {
}

struct TAppInfo {
}

struct TServiceState {
}

exception ZException {
    1: i32 error
}
