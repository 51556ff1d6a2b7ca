// Stand-in interface of the outside hugelist read service (the user whitelist).
namespace java vng.zingme.hugelist.thrift

service HugeListReadService {
    bool li_HasEntry(1: i32 listId, 2: i32 entry)
}
